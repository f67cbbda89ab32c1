// Stand-in for the Google Maps add-on for Android, v1 (not served by any registry): screen pixels
// of points on its map, 256 pixels for the world at zoom level 0, doubling with each level
// (latitude taken as linear, which the small spans the app shows allow).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView map;

    Projection(MapView map) {
        this.map = map;
    }

    static double pixelsPerDegree(int zoomLevel) {
        return 256.0 * (1 << zoomLevel) / 360.0;
    }

    public Point toPixels(GeoPoint point, Point out) {
        Point result = out != null ? out : new Point();
        double scale = pixelsPerDegree(map.getZoomLevel());
        GeoPoint center = map.getMapCenter();
        result.x = (int) Math.round(map.getWidth() / 2.0 + (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * scale);
        result.y = (int) Math.round(map.getHeight() / 2.0 - (point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * scale);
        return result;
    }

    public GeoPoint fromPixels(int x, int y) {
        double scale = pixelsPerDegree(map.getZoomLevel());
        GeoPoint center = map.getMapCenter();
        return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - map.getHeight() / 2.0) / scale * 1E6),
                (int) Math.round(center.getLongitudeE6() + (x - map.getWidth() / 2.0) / scale * 1E6));
    }
}
