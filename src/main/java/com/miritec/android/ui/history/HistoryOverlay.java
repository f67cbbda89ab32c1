package com.miritec.android.ui.history;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.miritec.android.ui.map.EnhancedMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * The day's places on the map, each drawn with the marker raised by the marker offset; tapping
 * one moves the period slider to it.
 */
class HistoryOverlay extends ItemizedOverlay<HistoryItem> {
    private final HistoryActivity activity;
    private final EnhancedMapView mapView;
    private final Drawable marker;
    private List<HistoryItem> items = new ArrayList<HistoryItem>();

    HistoryOverlay(Drawable marker, HistoryActivity activity, EnhancedMapView mapView) {
        super(boundCenterBottom(marker));
        this.marker = marker;
        this.activity = activity;
        this.mapView = mapView;
        populate();
    }

    @SuppressWarnings("unchecked")
    void setItems(List items) {
        this.items = items != null ? new ArrayList<HistoryItem>(items) : new ArrayList<HistoryItem>();
        populate();
    }

    void refresh() {
        populate();
        mapView.invalidate();
    }

    /** Raises the markers by this many pixels above their points. */
    void setMarkerOffset(int offset) {
        boundCenterBottom(marker);
        marker.getBounds().offset(0, -offset);
    }

    @Override
    protected HistoryItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    protected boolean onTap(int index) {
        // The map shows only the active records; the slider counts every record.
        activity.setProgressForIndex(activity.records.indexOf(items.get(index).record));
        return true;
    }
}
