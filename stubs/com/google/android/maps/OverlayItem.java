// Stand-in for the Google Maps add-on for Android, v1 (not served by any registry): a marked point
// of an ItemizedOverlay, with a title and snippet.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /** The item's own marker, else null (the overlay's default is drawn). */
    public Drawable getMarker(int stateBitset) {
        // stateBitset is ignored here, while the add-on's OverlayItem applies it to the marker
        // drawable's state.
        return mMarker;
    }
}
