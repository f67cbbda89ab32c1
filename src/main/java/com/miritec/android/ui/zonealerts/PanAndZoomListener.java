/*
 * Ties the place to the map centre. When a drag ends, the place takes the centre point and a
 * ReverseGeocodeTask fills the address field for it. Drags still in progress and zoom changes are
 * ignored.
 */
package com.miritec.android.ui.zonealerts;

import com.google.android.maps.GeoPoint;

/** Dragging the map moves the place: once the map stops, the place is at its centre. */
class PanAndZoomListener implements PanZoomListener {
    private final AddPlaceActivity activity;

    PanAndZoomListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPan() {
    }

    @Override
    public void onPanStopped() {
        // With no place yet, a drag only moves the map.
        if (activity.place == null) {
            return;
        }
        GeoPoint center = activity.mapView.getMapCenter();
        AddPlaceActivity.applyGeoPoint(activity, center);
        new ReverseGeocodeTask(activity).execute(center);
    }

    @Override
    public void onZoomChanged() {
    }
}
