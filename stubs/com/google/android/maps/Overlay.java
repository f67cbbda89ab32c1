// Stand-in for the Google Maps add-on for Android, v1 (not served by any registry): something its
// MapView draws over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
