/*
 * Feeds the history list from the activity's records. Each row reuses a simple two-line layout,
 * showing the place on the first line and the time span on the second, and the row at the
 * activity's currentIndex is marked selected.
 */
package com.miritec.android.ui.history;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miritec.android.history.HistoryRecord;
import com.miritec.android.res.Strings;

/** The day's places as a list, newest first: the place (or address) and from when to when. */
class HistoryAdapter extends BaseAdapter {
    private final HistoryActivity activity;

    HistoryAdapter(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.records.size();
    }

    @Override
    public HistoryRecord getItem(int position) {
        // Records come through getRecordAt rather than indexing records directly, so the order is
        // whatever the activity maps each position to.
        return activity.getRecordAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are stable only as long as the list does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field is overwritten below, including its selected
        // state.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        HistoryRecord record = getItem(position);
        // An inactive record shows the "no location" text. Otherwise the name is shown, falling
        // back to address1 when the name is null.
        String place = record.isInactive() ? activity.getString(Strings.history_no_location)
                : record.name != null ? record.name : record.address1;
        ((TextView) row.findViewById(android.R.id.text1)).setText(place);
        // The time format follows the device's 12- or 24-hour setting, e.g. "9:05 AM - 11:30 AM"
        // or "09:05 - 11:30".
        java.text.DateFormat time = DateFormat.getTimeFormat(activity);
        ((TextView) row.findViewById(android.R.id.text2)).setText(time.format(record.getStartTimestamp()) + " - "
                + time.format(record.getEndTimestamp()));
        row.setSelected(position == activity.currentIndex);
        return row;
    }
}
