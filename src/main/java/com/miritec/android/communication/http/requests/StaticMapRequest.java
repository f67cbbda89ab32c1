package com.miritec.android.communication.http.requests;

import android.util.DisplayMetrics;

/**
 * The Static Maps image of a point: its centre, zoom level and size in pixels. Screens denser than
 * hdpi get the double-scale image, whose tiles are 512 pixels.
 */
public final class StaticMapRequest {

    private StaticMapRequest() {
    }

    public static String buildUrl(double latitude, double longitude, int zoom, int width, int height, int densityDpi) {
        int scale = densityDpi > DisplayMetrics.DENSITY_HIGH ? 2 : 1;
        return "http://maps.googleapis.com/maps/api/staticmap?sensor=false&zoom=" + zoom + "&center=" + latitude + ","
                + longitude + "&size=" + (width / scale) + "x" + (height / scale) + "&scale=" + scale;
    }
}
