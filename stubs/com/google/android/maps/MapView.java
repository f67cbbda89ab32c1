// Stand-in for the Google Maps add-on for Android, v1 (not served by any registry): a plain
// ViewGroup that draws no tiles. It keeps the map's centre and zoom level, which its controller
// moves, and its overlays, which it draws over the blank map; its projection places points as the
// add-on's Mercator map does.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private boolean builtInZoomControls;

    /**
     * No host activity is checked here, unlike the add-on, whose MapView throws when it is not
     * inside a MapActivity.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /** apiKey: the add-on's key for the tiles, which this map has none of. */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setCenter(GeoPoint center) {
        this.center = center;
        invalidate();
    }

    /** Levels 1 (the whole world) to 21. */
    int setZoomLevel(int zoomLevel) {
        this.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
        invalidate();
        return this.zoomLevel;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setBuiltInZoomControls(boolean on) {
        // This only stores the flag, while the add-on's MapView shows zoom buttons when it is on.
        builtInZoomControls = on;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
