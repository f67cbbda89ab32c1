/*
 * A tap on a history row moves the period slider to that row's position and switches the screen to
 * its map view.
 */
package com.miritec.android.ui.history;

import android.view.View;
import android.widget.AdapterView;

/** A place picked in the list: the map, on that place. */
class RecordClickListener implements AdapterView.OnItemClickListener {
    private final HistoryActivity activity;

    RecordClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is used as the record index, so the rows keep the same order as the
        // activity's records.
        activity.setProgressForIndex(position);
        activity.showMapMode();
    }
}
