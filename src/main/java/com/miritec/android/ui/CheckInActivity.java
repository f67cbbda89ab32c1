/*
 * Opens the Google Places picker tinted with the app's primary colors and passes the chosen place
 * to CheckInService for the circle id taken from the starting intent. The activity has no screen
 * of its own and finishes once the picker returns or fails to open.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.miritec.android.places.checkin.CheckInService;

/**
 * Simple activity to perform a checkin. Handles showing Places UI.
 */
public class CheckInActivity extends Activity {
    private static final int REQUEST_PLACE = 1;

    private String circleId;

    /**
     * Uses the application context, so the toast still shows after this activity finishes.
     */
    private void showCheckInFailed() {
        Toast.makeText(getApplicationContext(), R.string.checkin_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLACE && resultCode == RESULT_OK) {
            final Place place = PlacePicker.getPlace(data, this);
            CheckInService.checkInToGooglePlace(this, circleId, "g", place, true);
        }
        // Finishes on every result, including a cancelled picker or another request code.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is absent; it is passed on to the check-in unchanged.
        circleId = getIntent().getStringExtra("EXTRA_CIRCLE_ID");
        try {
            final Intent intent = new PlacePicker.IntentBuilder().build(this);
            intent.putExtra("primary_color", getResources().getColor(R.color.primary));
            intent.putExtra("primary_color_dark", getResources().getColor(R.color.primary_dark));
            startActivityForResult(intent, REQUEST_PLACE);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            showCheckInFailed();
        }
    }
}
