/*
 * Shifts a point by metres north and east on a sphere, treating each distance as a small arc.
 */
package com.miritec.android.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Positions at a distance from a point, on a sphere of the Earth's mean radius.
 */
final class LocationOffsets {
    private static final double EARTH_RADIUS_METERS = 6371009.0;

    private LocationOffsets() {
    }

    /** The point northMeters north and eastMeters east of the given one (negative: south, west). */
    static LatLng offset(LatLng from, double northMeters, double eastMeters) {
        double latitude = from.latitude + Math.toDegrees(northMeters / EARTH_RADIUS_METERS);
        // Eastward metres are scaled by the cosine of the start latitude. 1000 m east at latitude
        // 60 adds 1000 / (6371009 × 0.5) rad ≈ 0.018°, while 1000 m north adds ≈ 0.009°.
        double longitude = from.longitude
                + Math.toDegrees(eastMeters / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(from.latitude))));
        return new LatLng(latitude, longitude);
    }
}
