/*
 * Moves the place to the phone's last known location and centres the map there. With no location
 * known, it shows the lookup error and changes nothing.
 */
package com.miritec.android.ui.zonealerts;

import android.location.Location;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.miritec.android.location.LocationDispatch;

/** "My location": puts the place where the phone is, and the map there. */
class LocationClickListener implements View.OnClickListener {
    private final AddPlaceActivity activity;

    LocationClickListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Location location = LocationDispatch.getLastLocation(activity);
        if (location == null) {
            activity.showLookupError();
            return;
        }
        AddPlaceActivity.applyLocation(activity, location);
        // Degrees become the map's integer microdegrees by truncation, e.g. latitude 37.4219999
        // becomes 37421999.
        activity.mapView.getController().setCenter(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
    }
}
