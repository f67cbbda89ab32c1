// Stand-in for Play services maps (not served by any registry): camera moves, computed in Web
// Mercator as the real map does (a world of 256 dp tiles, 2^zoom of them across).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((cur, w, h, d) -> new CameraPosition(target, cur.zoom, cur.tilt, cur.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((cur, w, h, d) -> new CameraPosition(target, zoom, cur.tilt, cur.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((cur, w, h, d) -> position);
    }

    /** Fits the bounds into the map's own size less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((cur, w, h, d) -> fit(cur, bounds, w, h, padding, d));
    }

    /** Fits the bounds into a box of the given size less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate((cur, w, h, d) -> fit(cur, bounds, width, height, padding, d));
    }

    /** Moves the camera by screen pixels: positive x to the east, positive y to the south. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        // Bearing and tilt are ignored, so positive x always moves east; on the real map the shift
        // follows the screen, which turns with the bearing.
        return new CameraUpdate((cur, w, h, d) -> {
            double world = GoogleMap.worldSize(cur.zoom, d);
            double x = GoogleMap.mercatorX(cur.target.longitude) + xPixel / world;
            double y = GoogleMap.mercatorY(cur.target.latitude) + yPixel / world;
            return new CameraPosition(GoogleMap.fromMercator(x, y), cur.zoom, cur.tilt, cur.bearing);
        });
    }

    private static CameraPosition fit(CameraPosition cur, LatLngBounds bounds, int width, int height,
            int padding, float density) {
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngSpan = east >= west ? east - west : east - west + 360.0;
        double north = GoogleMap.mercatorY(bounds.northeast.latitude);
        double south = GoogleMap.mercatorY(bounds.southwest.latitude);
        LatLng center = GoogleMap.fromMercator(GoogleMap.mercatorX(west + lngSpan / 2.0), (north + south) / 2.0);
        if (width <= 0 || height <= 0) {
            // No size known yet (the real map throws here): center on the bounds, keep the zoom.
            return new CameraPosition(center, cur.zoom, cur.tilt, cur.bearing);
        }
        double availableX = Math.max(1, width - 2 * padding);
        double availableY = Math.max(1, height - 2 * padding);
        double zoom = GoogleMap.MAX_ZOOM;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, log2(availableX / (256.0 * density * lngSpan / 360.0)));
        }
        if (south - north > 0) {
            zoom = Math.min(zoom, log2(availableY / (256.0 * density * (south - north))));
        }
        return new CameraPosition(center, (float) zoom, cur.tilt, cur.bearing);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
