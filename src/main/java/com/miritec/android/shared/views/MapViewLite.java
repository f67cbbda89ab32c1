/*
 * Map view that centres on one location, draws an accuracy circle and a small dot there, and zooms
 * so the accuracy radius fits the view. It starts its own map on construction and is not
 * clickable. Nothing is drawn until the map, a location and a non-zero size are all present.
 * setLocation, onSizeChanged and onMapReady each try to redraw, so whichever arrives last triggers
 * it.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belroria.android.c.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.location.LocationController;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.utils360.units.SpeedFormatter;

public class MapViewLite extends MapView implements OnMapReadyCallback {
    private int MAX_ZOOM = 16;
    /**
     * Widens the covered span by 10% so the accuracy circle has margin, and MAX_ZOOM caps the
     * computed zoom.
     */
    private float PADDING_FACTOR = 1.1f;

    private int mapWidth = 0;
    private int mapHeight = 0;

    protected GoogleMap googleMap;

    protected Location location;
    protected float distanceOffset;
    protected float headingOffset;

    public MapViewLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(false);
        // Passes no saved state; getMapAsync later calls onMapReady on this view.
        onCreate(null);
        getMapAsync(this);
    }

    public void setLocation(Location location) {
        // A fix replaces the stored one and redraws only when LocationController.shouldUpdate
        // accepts it.
        if (LocationController.shouldUpdate(this.location, location)) {
            this.location = location;
            reDraw();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // The size is recorded only when both width and height change; if only one changes, the
        // old size stays.
        if (w != oldW && h != oldH) {
            mapWidth = w;
            mapHeight = h;
            reDraw();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        reDraw();
    }

    /**
     * Does not redraw; the offset applies at the next reDraw.
     */
    public void setCameraOffset(float distanceOffset, float headingOffset) {
        this.distanceOffset = distanceOffset;
        this.headingOffset = headingOffset;
    }

    protected void reDraw() {
        if (googleMap != null && location != null && mapWidth != 0 && mapHeight != 0) {
            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
            // Clears earlier circles so each redraw shows only the current fix.
            googleMap.clear();

            CircleOptions radiusAroundMarker = new CircleOptions();
            radiusAroundMarker.center(target);
            // The accuracy value, in meters, becomes the circle's radius.
            radiusAroundMarker.radius(location.getAccuracy());
            radiusAroundMarker.fillColor(getResources().getColor(R.color.grape_primary_25_transp));
            radiusAroundMarker.strokeWidth(0);
            googleMap.addCircle(radiusAroundMarker);

            int radius = DensityUtils.dpToPx(getContext(), 4);
            CircleOptions center = new CircleOptions();
            center.center(target);
            center.radius(radius);
            center.fillColor(getResources().getColor(R.color.grape_primary));
            center.strokeWidth(DensityUtils.dpToPx(getContext(), 2));
            center.strokeColor(getResources().getColor(R.color.neutral_000));
            googleMap.addCircle(center);

            // Only the camera target moves by distanceOffset along headingOffset; the circles stay
            // on the real fix.
            if (distanceOffset != 0.0f) {
                target = SpeedFormatter.offsetLatLng(target, distanceOffset, headingOffset);
            }

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, computeZoomLevel()));
        }
    }

    private int computeZoomLevel() {
        // Uses 256px tiles up to 240 dpi and 512px above that.
        int TILE_SIZE = getResources().getDisplayMetrics().densityDpi > 240 ? 512 : 256;

        // Ratio of map width to tile size.
        float tileRatio = mapWidth * 1.0f / TILE_SIZE;

        // Ratio of the covered width in meters to the Earth's circumference
        double earthLongRatio = (2 * location.getAccuracy() * PADDING_FACTOR) *
                (mapWidth * 1.0f / mapHeight) / 4.0075016E07f;

        // Takes log2 of tileRatio over earthLongRatio, floors it and caps it. For width 512,
        // height 256, 512px tiles and accuracy 100 m: 440/40075016 ≈ 1.1e-5, the ratio is ≈ 91000,
        // log2 ≈ 16.5, giving 16. Zero accuracy makes the quotient infinite, which casts to
        // Integer.MAX_VALUE and is capped to MAX_ZOOM.
        return Math.min(MAX_ZOOM, (int)Math.abs(Math.floor(Math.log(tileRatio / earthLongRatio) / Math.log(2))));
    }
}
