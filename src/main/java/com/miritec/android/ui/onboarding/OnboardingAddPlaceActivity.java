/*
 * Checks the typed name and the last known location, builds a Place there with the fixed radius,
 * and posts it for the active circle on a background task. The task returns either the created
 * Place or an error message string, and the main-thread step tells them apart by type. A Place
 * finishes the activity with its id; a string is shown as a toast and the user stays on the
 * screen.
 */
package com.miritec.android.ui.onboarding;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.communication.http.requests.PlaceRequests;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;

/**
 * Adds a place of the active circle where the user is now, under the name typed; answers the new
 * place's id as EXTRA_PLACE_ID. Skip answers RESULT_CANCELED. Subclasses fix the place's type and
 * source.
 */
public class OnboardingAddPlaceActivity extends NewBaseFragmentActivity {
    /** The radius of a place added here, in metres. */
    static final float RADIUS = 152.4f;

    EditText placeName;

    /**
     * Null by default; this hook and getPlaceType are called from the task's background thread, so
     * overrides must not touch views.
     */
    protected String getPlaceSource() {
        return null;
    }

    protected Place.Type getPlaceType() {
        return Place.Type.OTHER;
    }

    @Override
    public int getLayout() {
        return R.layout.onboarding_add_place;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placeName = (EditText) findViewById(R.id.edit_place_name);
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    final void save() {
        String name = placeName.getText().toString().trim();
        // A blank or whitespace-only name is refused before the location is checked.
        if (TextUtils.isEmpty(name)) {
            placeName.setError(getString(R.string.place_name_required));
            return;
        }
        // Only the last known fix is used and no new one is requested, so without a fix the user
        // is told and nothing is saved.
        Location here = LocationDispatch.getLastLocation(this);
        if (here == null) {
            Toast.makeText(this, R.string.location_unknown, Toast.LENGTH_SHORT).show();
            return;
        }
        Place place = new Place();
        place.name = name;
        place.latitude = here.getLatitude();
        place.longitude = here.getLongitude();
        // The same value as the second entry of MapConstants.radiusArray.
        place.radius = RADIUS;
        // The active circle is read when saving, not when the screen opened.
        new SavePlaceTask(place, CircleManager.getInstance(this).getActiveCircleId()).execute();
    }

    private class SavePlaceTask extends AsyncTask<Void, Void, Object> {
        private final Place place;
        private final String circleId;

        SavePlaceTask(Place place, String circleId) {
            this.place = place;
            this.circleId = circleId;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Returns the Place on success, or a message string on failure, for onPostExecute to
            // tell apart.
            try {
                return PlaceRequests.createPlace(OnboardingAddPlaceActivity.this, place, circleId, getPlaceType(),
                        getPlaceSource());
            } catch (ApiException e) {
                // An API error's own message is shown, while a network error becomes the generic
                // server-failure text.
                return e.getMessage();
            } catch (IOException e) {
                return getString(R.string.server_fail);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Anything that is not a Place is treated as the message to show, and the screen stays
            // open for another try.
            if (result instanceof Place) {
                setResult(RESULT_OK, new Intent().putExtra("EXTRA_PLACE_ID", ((Place) result).getId()));
                finish();
            } else {
                Toast.makeText(OnboardingAddPlaceActivity.this, (String) result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
