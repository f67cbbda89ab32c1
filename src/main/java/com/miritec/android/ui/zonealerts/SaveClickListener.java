/*
 * Checks the form, copies the name and radius into the activity's place, then sends the place to
 * the server on an ApiCallThread. A place with no id is created, with its type sent as the id of
 * the Place.Type of the same name. A place with an id is updated, with the address field's text.
 * The returned id is stored on the place before returnPlaceResult hands it back and the screen
 * finishes.
 */
package com.miritec.android.ui.zonealerts;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.ApiCallThread;

import retrofit2.Response;

/**
 * "Save": the place, with its name, point and radius, is added to the active circle (or changed,
 * when it is edited), then handed back (result 112) and the screen closes.
 */
class SaveClickListener implements View.OnClickListener {
    private final AddPlaceActivity activity;

    SaveClickListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String name = ((EditText) activity.findViewById(Ids.edit_zone_name)).getText().toString().trim();
        // A blank name, no place, or a place without a location stops here with a toast and sends
        // no request.
        if (TextUtils.isEmpty(name) || activity.place == null || activity.place.getLocation() == null) {
            Toast.makeText(activity, Strings.place_needs_name, Toast.LENGTH_LONG).show();
            return;
        }
        // Name and radius are set on the UI thread before the request starts. The radius comes
        // from the selected preset, not the raw slider position.
        activity.place.name = name;
        activity.place.setRadius(activity.getRadiusValues()[activity.getRadiusIndex()]);
        final String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        new ApiCallThread<Place>(activity, "SaveClickListener") {
            @Override
            protected Response<Place> call() throws Exception {
                double latitude = activity.place.getLocation().getLatitude();
                double longitude = activity.place.getLocation().getLongitude();
                // An empty place id chooses create, otherwise update. Place.Type.valueOf needs a
                // constant with the same name as the place's type, or it throws.
                return TextUtils.isEmpty(activity.place.getPlaceId())
                        ? Life360Platform.getInterface(activity).createPlace(circleId, activity.place.getName(), latitude, longitude,
                                activity.place.getRadius(), Place.Type.valueOf(activity.place.getPlaceType().name()).id).execute()
                        : Life360Platform.getInterface(activity).updatePlace(circleId, activity.place.getPlaceId(), activity.place.getName(),
                                latitude, longitude, activity.place.getRadius(), activity.addressEdit.getText().toString()).execute();
            }

            @Override
            protected String read(Response<Place> response) {
                // A failed response or an empty body returns the platform's error message; null
                // means success.
                if (!response.isSuccessful() || response.body() == null) {
                    return Life360Platform.getErrorMessage(activity, response);
                }
                // Stored so that a newly created place's id reaches the result.
                activity.place.setPlaceId(response.body().id);
                return null;
            }

            @Override
            protected void onSuccess() {
                activity.returnPlaceResult();
                activity.finish();
            }
        }.start();
    }
}
