/*
 * Receives location broadcasts and uses them only while the place is new. A null location, or a
 * place that already has a server id, is ignored. Otherwise the place takes the location and the
 * map centres on it, converted to microdegrees by truncation.
 */
package com.miritec.android.ui.zonealerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;

/** The phone's location has come: a new place is put there, and the map centres on it. */
class PlaceReceiver extends BroadcastReceiver {
    private final AddPlaceActivity activity;

    PlaceReceiver(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null || (activity.place != null && !TextUtils.isEmpty(activity.place.getPlaceId()))) {
            return;
        }
        AddPlaceActivity.applyLocation(activity, location);
        activity.mapView.getController().setCenter(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
    }
}
