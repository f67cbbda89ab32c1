/*
 * Geocodes the typed address on a new thread and applies the first match on the UI thread: the
 * place moves to it and the map centres there. An empty address, no match, a lookup exception or
 * no place all end in showLookupError.
 */
package com.miritec.android.ui.zonealerts;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.miritec.android.shared.utils.Logger;

import java.util.List;

/** "Search": finds the typed address and moves the place and the map there; else says so. */
class SearchClickListener implements View.OnClickListener {
    private final AddPlaceActivity activity;

    SearchClickListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Read on the UI thread before the thread starts, and trimmed, so an address of only
        // spaces counts as empty.
        final String address = activity.addressEdit.getText().toString().trim();
        final Geocoder geocoder = new Geocoder(activity.getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    found = address.isEmpty() ? null : geocoder.getFromLocationName(address, 1);
                } catch (Exception e) {
                    Logger.warn("SearchClickListener", "address not found: " + e);
                }
                // Only the first of at most one result is used.
                final Address result = found == null || found.isEmpty() ? null : found.get(0);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null || activity.place == null) {
                            activity.showLookupError();
                            return;
                        }
                        // Degrees become integer microdegrees by truncation, e.g. -122.0840575
                        // becomes -122084057.
                        GeoPoint point = new GeoPoint((int) (result.getLatitude() * 1E6), (int) (result.getLongitude() * 1E6));
                        AddPlaceActivity.applyGeoPoint(activity, point);
                        activity.mapView.getController().setCenter(point);
                    }
                });
            }
        }, "SearchClickListener").start();
    }
}
