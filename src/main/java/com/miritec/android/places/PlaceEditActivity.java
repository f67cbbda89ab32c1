package com.miritec.android.places;

import android.app.Activity;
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
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

import java.io.IOException;

import retrofit2.Response;

/**
 * Adds a place of the given type to a circle, at where the user is now: the user names it (a name
 * is suggested) and saves it. The result is RESULT_OK once the circle has the place.
 */
public class PlaceEditActivity extends NewBaseFragmentActivity {
    private static final String EXTRA_NAME = "PlaceEditActivity.EXTRA_NAME";
    private static final String EXTRA_TYPE = "PlaceEditActivity.EXTRA_TYPE";
    private static final String EXTRA_CIRCLE_ID = "PlaceEditActivity.EXTRA_CIRCLE_ID";
    private static final float RADIUS_METERS = 150f;

    /** fromOnboarding is not used by the add screen; the callers' flows pass it. */
    public static void startAddPlace(Activity activity, int requestCode, String name, Place.Type type, String circleId, boolean fromOnboarding) {
        Intent intent = new Intent(activity, PlaceEditActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_TYPE, type.id);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public int getLayout() {
        return R.layout.place_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText name = (EditText) findViewById(R.id.place_name);
        if (savedInstanceState == null) {
            name.setText(getIntent().getStringExtra(EXTRA_NAME));
        }
        findViewById(R.id.save_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location = LocationDispatch.getLastLocation(PlaceEditActivity.this);
                String placeName = name.getText().toString().trim();
                if (location == null || TextUtils.isEmpty(placeName)) {
                    Toast.makeText(PlaceEditActivity.this, R.string.generic_processing_error, Toast.LENGTH_LONG).show();
                } else {
                    v.setEnabled(false);
                    new SaveTask(placeName, location).execute();
                }
            }
        });
    }

    /** Creates the place on the server and adds it to the stored circle. */
    private class SaveTask extends AsyncTask<Void, Void, Place> {
        private final String name;
        private final Location location;
        private final String circleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);

        SaveTask(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        @Override
        protected Place doInBackground(Void... params) {
            try {
                Response<Place> response = Life360Platform.getInterface(PlaceEditActivity.this).createPlace(circleId, name,
                        location.getLatitude(), location.getLongitude(), RADIUS_METERS, getIntent().getIntExtra(EXTRA_TYPE, 0)).execute();
                Place place = response.isSuccessful() ? response.body() : null;
                Circle circle = CircleManager.getInstance(PlaceEditActivity.this).getCircle(circleId);
                if (place != null && circle != null) {
                    circle.getPlaces().addOrUpdate(place);
                    CircleManager.getInstance(PlaceEditActivity.this).saveCircle(circle);
                }
                return place;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Place place) {
            if (place == null) {
                findViewById(R.id.save_place).setEnabled(true);
                Toast.makeText(PlaceEditActivity.this, R.string.server_fail, Toast.LENGTH_LONG).show();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
