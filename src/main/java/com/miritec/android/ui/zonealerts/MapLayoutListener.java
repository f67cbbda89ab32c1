/*
 * Sets up the map once it has been measured and a place exists: it zooms so the zone fits, centres
 * on the place and draws the zone. The listener removes itself before doing this, so it runs only
 * once per registration.
 */
package com.miritec.android.ui.zonealerts;

import android.view.ViewTreeObserver;

import com.google.android.maps.GeoPoint;

/** Once the map has its size: it shows the place's zone, centred, and no longer listens. */
class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final AddPlaceActivity activity;
    private final ZoneMapView map;

    MapLayoutListener(AddPlaceActivity activity, ZoneMapView map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public void onGlobalLayout() {
        // Until the map has a width and the activity has a place, the listener stays registered
        // and tries again on the next layout.
        if (map.getWidth() == 0 || activity.place == null) {
            return;
        }
        map.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        float radius = activity.getRadiusValues()[activity.getRadiusIndex()];
        // 111,320 m to a degree: the span is four radii across
        int spanE6 = (int) (4 * radius / 111320.0 * 1E6);
        map.getController().zoomToSpan(spanE6, spanE6);
        GeoPoint point = activity.place.getGeoPoint();
        // A place without a point is zoomed but not centred.
        if (point != null) {
            map.getController().setCenter(point);
        }
        map.setZoneRadius(radius);
    }
}
