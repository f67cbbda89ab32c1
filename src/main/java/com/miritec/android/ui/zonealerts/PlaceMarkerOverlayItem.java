/*
 * A marker item titled with the place's name and given no snippet. A place without a point is put
 * at 0,0.
 */
package com.miritec.android.ui.zonealerts;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.miritec.android.data.geofence.GeofencePlace;

/** A place on the map, under its name. */
class PlaceMarkerOverlayItem extends OverlayItem {

    PlaceMarkerOverlayItem(GeofencePlace place) {
        super(place.getGeoPoint() != null ? place.getGeoPoint() : new GeoPoint(0, 0), place.getName(), null);
    }
}
