/*
 * Adds or edits a place. The intent's extras decide which, the name comes from the EditText, the
 * address from AddressPicker, and the position from the edited place or the last known location.
 * Saving runs SaveTask, which calls the API, puts the returned place in the stored circle and ends
 * the activity with that place in the result. The address survives recreation through
 * STATE_ADDRESS, and the save button stays disabled while a save runs.
 */
package com.miritec.android.places;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

import java.io.IOException;

import retrofit2.Response;

/**
 * Adds a place to a circle, or edits one. A new place is where the user is now, an edited one
 * stays where it is; the user names it (a name may be suggested) and may pick its address from
 * the addresses around (AddressPicker). Saving ends with result 777 and the saved place under
 * EXTRA_PLACE_INFO, once the circle has it.
 */
public class PlaceEditActivity extends NewBaseFragmentActivity {
    private static final String EXTRA_NAME = "PlaceEditActivity.EXTRA_NAME";
    private static final String EXTRA_TYPE = "PlaceEditActivity.EXTRA_TYPE";
    private static final String EXTRA_CIRCLE_ID = "PlaceEditActivity.EXTRA_CIRCLE_ID";
    /**
     * Set true only by createIntent, and only with a non-null placeInfo, so edit code may read
     * EXTRA_PLACE_INFO without a null check.
     */
    private static final String EXTRA_EDIT = "PlaceEditActivity.EXTRA_EDIT";
    private static final String EXTRA_PLACE_INFO = "EXTRA_PLACE_INFO";
    private static final String STATE_ADDRESS = "PlaceEditActivity.STATE_ADDRESS";
    private static final int REQUEST_ADDRESS = 1;
    /**
     * The radius of a newly created place; an edited place keeps its own radius.
     */
    private static final float RADIUS_METERS = 150f;

    /**
     * The picked address, or null for the current location; it is sent with the place on save.
     */
    private String address;

    /** fromOnboarding is not used by the add screen; the callers' flows pass it. */
    public static void startAddPlace(Activity activity, int requestCode, String name, Place.Type type, String circleId, boolean fromOnboarding) {
        activity.startActivityForResult(createAddIntent(activity, name, type, circleId), requestCode);
    }

    /** The add screen; a null name or type leaves the name empty and the type unset. */
    public static Intent createAddIntent(Context context, String name, Place.Type type, String circleId) {
        Intent intent = new Intent(context, PlaceEditActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        if (type != null) {
            // Stored as the type's id; SaveTask reads 0 when no type was put.
            intent.putExtra(EXTRA_TYPE, type.id);
        }
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        return intent;
    }

    /** Adds a place; a given placeInfo suggests its name and address. */
    public static void startAddPlace(Activity activity, int requestCode, PlaceInfo placeInfo, String circleId, boolean fromOnboarding) {
        activity.startActivityForResult(createIntent(activity, placeInfo, circleId, false), requestCode);
    }

    public static void startEditPlace(Activity activity, int requestCode, PlaceInfo placeInfo, String circleId, boolean fromOnboarding) {
        activity.startActivityForResult(createIntent(activity, placeInfo, circleId, true), requestCode);
    }

    private static Intent createIntent(Activity activity, PlaceInfo placeInfo, String circleId, boolean edit) {
        Intent intent = new Intent(activity, PlaceEditActivity.class);
        intent.putExtra(EXTRA_PLACE_INFO, placeInfo);
        intent.putExtra(EXTRA_NAME, placeInfo == null ? null : placeInfo.getName());
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        // A null placeInfo turns even an edit request into an add.
        intent.putExtra(EXTRA_EDIT, edit && placeInfo != null);
        return intent;
    }

    @Override
    public int getLayout() {
        return R.layout.place_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText name = (EditText) findViewById(R.id.place_name);
        PlaceInfo placeInfo = getIntent().getParcelableExtra(EXTRA_PLACE_INFO);
        // The name and address come from the intent only on first creation. After recreation the
        // EditText restores its own text and the address comes from the saved state, so the user's
        // changes aren't overwritten.
        if (savedInstanceState == null) {
            name.setText(getIntent().getStringExtra(EXTRA_NAME));
            address = placeInfo == null ? null : placeInfo.getAddress();
        } else {
            address = savedInstanceState.getString(STATE_ADDRESS);
        }
        showAddress();
        findViewById(R.id.place_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressPicker.start(PlaceEditActivity.this, REQUEST_ADDRESS);
            }
        });
        findViewById(R.id.save_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location = position();
                String placeName = name.getText().toString().trim();
                // A missing location or a blank name stops the save. The name is trimmed, so a
                // name of only spaces counts as blank.
                if (location == null || TextUtils.isEmpty(placeName)) {
                    Toast.makeText(PlaceEditActivity.this, R.string.generic_processing_error, Toast.LENGTH_LONG).show();
                } else {
                    // Disabled so a second tap can't start a second save; onPostExecute enables it
                    // again only on failure.
                    v.setEnabled(false);
                    new SaveTask(placeName, location).execute();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the address is saved here; the EditText keeps the name itself.
        outState.putString(STATE_ADDRESS, address);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The home row (1002) gives an address as a picked one does; manual entry (1001) gives none.
        if (requestCode == REQUEST_ADDRESS && (resultCode == RESULT_OK || resultCode == 1002)) {
            // The new address replaces any earlier one; a cancelled pick leaves the address as it
            // was.
            address = AddressPicker.getAddressExtra(data);
            showAddress();
        }
    }

    private void showAddress() {
        TextView location = (TextView) findViewById(R.id.place_location);
        if (TextUtils.isEmpty(address)) {
            location.setText(R.string.place_at_current_location);
        } else {
            location.setText(address);
        }
    }

    private boolean isEdit() {
        return getIntent().getBooleanExtra(EXTRA_EDIT, false);
    }

    /** Where the place is: an edited place's own position, else the user's last location. */
    private Location position() {
        // An edit uses the place's stored coordinates, so moving the device never moves an edited
        // place.
        if (isEdit()) {
            PlaceInfo placeInfo = getIntent().getParcelableExtra(EXTRA_PLACE_INFO);
            Location location = new Location("place");
            location.setLatitude(placeInfo.getLatitude());
            location.setLongitude(placeInfo.getLongitude());
            return location;
        }
        // May be null when no location is known, which the save click turns into an error toast.
        return LocationDispatch.getLastLocation(this);
    }

    /** Creates or updates the place on the server and puts it in the stored circle. */
    private class SaveTask extends AsyncTask<Void, Void, Place> {
        private final String name;
        private final Location location;
        /**
         * Read on the main thread when the task is built, from the intent the screen started with.
         */
        private final String circleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);
        private final PlaceInfo placeInfo = getIntent().getParcelableExtra(EXTRA_PLACE_INFO);

        SaveTask(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        @Override
        protected Place doInBackground(Void... params) {
            try {
                Life360Api api = Life360Platform.getInterface(PlaceEditActivity.this);
                Place place;
                // An edit keeps the place's id and radius and sends the current address, which may
                // be null.
                if (isEdit()) {
                    place = body(api.updatePlace(circleId, placeInfo.getId(), name, location.getLatitude(),
                            location.getLongitude(), placeInfo.getRadius(), address).execute());
                } else {
                    // A new place gets the fixed 150 m radius and the type id from the intent.
                    place = body(api.createPlace(circleId, name, location.getLatitude(), location.getLongitude(),
                            RADIUS_METERS, getIntent().getIntExtra(EXTRA_TYPE, 0)).execute());
                    // A new place gets its picked address with a second call.
                    if (place != null && !TextUtils.isEmpty(address)) {
                        Place updated = body(api.updatePlace(circleId, place.id, name, place.latitude, place.longitude,
                                place.radius, address).execute());
                        // If the address update fails, the created place is kept without the
                        // address.
                        if (updated != null) {
                            place = updated;
                        }
                    }
                }
                Circle circle = CircleManager.getInstance(PlaceEditActivity.this).getCircle(circleId);
                // The stored circle is updated only when the server returned a place and the
                // circle is stored locally.
                if (place != null && circle != null) {
                    circle.getPlaces().addOrUpdate(place);
                    CircleManager.getInstance(PlaceEditActivity.this).saveCircle(circle);
                }
                return place;
            } catch (IOException e) {
                // A network failure is reported like a rejected call: null, then the failure
                // toast.
                return null;
            }
        }

        private Place body(Response<Place> response) {
            // Any non-2xx answer counts as no place.
            return response.isSuccessful() ? response.body() : null;
        }

        @Override
        protected void onPostExecute(Place place) {
            if (place == null) {
                findViewById(R.id.save_place).setEnabled(true);
                Toast.makeText(PlaceEditActivity.this, R.string.server_fail, Toast.LENGTH_LONG).show();
            } else {
                // Built from the server's place, so the result carries its id and stored values;
                // only the selection type comes from the place the screen started with.
                PlaceInfo saved = new PlaceInfo(place.id, place.source, place.sourceId, place.ownerId, place.name,
                        place.address, place.latitude, place.longitude, place.radius,
                        placeInfo == null ? null : placeInfo.getSelectionType(), null, -1, null);
                setResult(777, new Intent().putExtra(EXTRA_PLACE_INFO, saved));
                finish();
            }
        }
    }
}
