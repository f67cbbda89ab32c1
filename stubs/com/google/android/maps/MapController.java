// Stand-in for the Google Maps add-on for Android, v1 (not served by any registry): moves its
// map's centre and zoom level at once (no animation).
package com.google.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public void setCenter(GeoPoint point) {
        map.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        map.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return map.setZoomLevel(zoomLevel);
    }

    /** The closest zoom level at which the spans (millionths of a degree) fit the map. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = Math.max(1, map.getWidth());
        int height = Math.max(1, map.getHeight());
        int zoom = 21;
        while (zoom > 1 && (Projection.pixelsPerDegree(zoom) * lonSpanE6 / 1E6 > width
                || Projection.pixelsPerDegree(zoom) * latSpanE6 / 1E6 > height)) {
            zoom--;
        }
        map.setZoomLevel(zoom);
    }
}
