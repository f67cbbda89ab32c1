/*
 * Draws a filled circle over the map after the map's own content. The circle is centred on the
 * map's centre and sized from a radius in metres set through setZoneRadius, and each new radius
 * redraws the view.
 */
package com.miritec.android.ui.zonealerts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.miritec.android.ui.map.EnhancedMapView;

/**
 * The place screen's map: the place's zone is drawn as a circle of its radius around the map's
 * centre, where dragging the map puts the place.
 */
public class ZoneMapView extends EnhancedMapView {
    private final Paint zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radiusMeters;

    public ZoneMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zonePaint.setColor(Color.argb(0x55, 0x6B, 0x3F, 0xA0));
    }

    public void setZoneRadius(float meters) {
        radiusMeters = meters;
        // Without invalidate, the new circle would only appear on the next redraw the map makes
        // for other reasons.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A radius of zero, which is the starting value, or below draws nothing, so the map shows
        // no zone until a radius is set.
        if (radiusMeters <= 0) {
            return;
        }
        GeoPoint center = getMapCenter();
        Point middle = getProjection().toPixels(center, null);
        // 111,320 m to a degree of latitude
        Point edge = getProjection().toPixels(new GeoPoint(center.getLatitudeE6() + (int) (radiusMeters / 111320.0 * 1E6),
                center.getLongitudeE6()), null);
        // Only the vertical pixel gap is used as the circle's radius; abs is taken because north
        // lies upward on screen while y grows downward.
        canvas.drawCircle(middle.x, middle.y, Math.abs(middle.y - edge.y), zonePaint);
    }
}
