/*
 * Solves for the zoom at which metres per pixel, 156543.03392 × cos(latitude) / 2^zoom, equals 4 ×
 * radius / 360, so the diameter fills half the width.
 */
package com.miritec.android.places;

/**
 * The map zoom that shows a place's circle whole: its diameter takes about half of a 360 dp
 * wide map, at most maxZoom.
 */
final class GeofenceRadiusCalculator {
    /** Metres per pixel at zoom 0 on the equator. */
    private static final double METERS_PER_PIXEL_ZOOM_0 = 156543.03392;
    private static final double MAP_WIDTH_DP = 360.0;

    private GeofenceRadiusCalculator() {
    }

    static float getZoomLevel(float latitude, float radius, float maxZoom) {
        if (radius <= 0) {
            return maxZoom;
        }
        // Example: at the equator with a 150 m radius, 156543.03392 × 360 / 600 ≈ 93926 and log2 ≈
        // 16.52, so a maxZoom of 16 is returned.
        double zoom = Math.log(METERS_PER_PIXEL_ZOOM_0 * Math.cos(Math.toRadians(latitude)) * MAP_WIDTH_DP / (4 * radius))
                / Math.log(2);
        return (float) Math.min(maxZoom, zoom);
    }
}
