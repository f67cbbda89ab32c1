/*
 * Keeps its own list of marker items for ItemizedOverlay, which reads them through size and
 * createItem. Every change to the list is followed by populate(), which ItemizedOverlay needs
 * before it draws or hit-tests the new items.
 */
package com.miritec.android.ui.zonealerts;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

/** The place being added or edited, as a marker on the map. */
class PlaceOverlay extends ItemizedOverlay<PlaceMarkerOverlayItem> {
    /**
     * Package-private so that ResultsOverlay can use the activity for its toasts.
     */
    final AddPlaceActivity activity;
    private final List<PlaceMarkerOverlayItem> items = new ArrayList<PlaceMarkerOverlayItem>();

    PlaceOverlay(Drawable marker, AddPlaceActivity activity) {
        // boundCenterBottom anchors the bottom centre of the marker image on the point.
        super(boundCenterBottom(marker));
        this.activity = activity;
        populate();
    }

    void clear() {
        items.clear();
        populate();
    }

    void addOverlay(PlaceMarkerOverlayItem item) {
        items.add(item);
        populate();
    }

    @Override
    protected PlaceMarkerOverlayItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }
}
