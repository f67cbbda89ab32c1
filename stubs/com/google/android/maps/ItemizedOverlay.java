// Stand-in for the Google Maps add-on for Android, v1 (not served by any registry): an overlay of
// marked points. populate() takes the items from createItem; each is drawn with its own marker or
// the default one, at its point on the map.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /** The marker's bounds with its bottom centre on the point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    /**
     * This is never called here, because this overlay handles no touches, while the add-on calls
     * it when an item is tapped.
     */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point point = new Point();
        for (Item item : items) {
            Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
            if (marker == null) {
                continue;
            }
            mapView.getProjection().toPixels(item.getPoint(), point);
            Rect bounds = marker.copyBounds();
            canvas.save();
            canvas.translate(point.x, point.y);
            marker.draw(canvas);
            canvas.restore();
            marker.setBounds(bounds);
        }
    }
}
