package com.miritec.android.ui.history;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.miritec.android.history.HistoryRecord;

/** One place of the day's history on the map: its point and its name or address. */
class HistoryItem extends OverlayItem {
    final HistoryRecord record;

    HistoryItem(HistoryRecord record) {
        super(new GeoPoint((int) (record.latitude * 1E6), (int) (record.longitude * 1E6)),
                record.name != null ? record.name : record.address1, null);
        this.record = record;
    }
}
