/*
 * Builds the static map URL from the configured map address and the point, zoom and pixel size.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;
import android.util.DisplayMetrics;

import com.miritec.android.ui.map.MapWidgetRenderer;

/**
 * The static map picture of a point: its centre, zoom level and size in pixels, from where the
 * static map setting points. Screens denser than hdpi get the double-scale picture, whose tiles are
 * 512 pixels.
 */
public final class StaticMapRequest {

    private StaticMapRequest() {
    }

    public static String buildUrl(Context context, double latitude, double longitude, int zoom, int width, int height,
                                  int densityDpi) {
        // Example: a 600x400 picture on a 320 dpi screen (above DENSITY_HIGH, 240) asks for
        // size=300x200 with scale=2, while at 240 dpi it asks for 600x400 with scale=1. Integer
        // division drops the odd pixel of an odd size.
        int scale = densityDpi > DisplayMetrics.DENSITY_HIGH ? 2 : 1;
        return MapWidgetRenderer.getStaticMapUrl(context) + "?sensor=false&zoom=" + zoom + "&center=" + latitude + ","
                + longitude + "&size=" + (width / scale) + "x" + (height / scale) + "&scale=" + scale;
    }
}
