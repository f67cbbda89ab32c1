/*
 * Switches the history screen between list and map, choosing by the activity's listMode flag: in
 * list mode it shows the map, otherwise the list.
 */
package com.miritec.android.ui.history;

import android.view.View;

/** The top bar's button: from the map to the list and back. */
class BackButtonListener implements View.OnClickListener {
    private final HistoryActivity activity;

    BackButtonListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.listMode) {
            activity.showMapMode();
        } else {
            activity.showListMode();
        }
    }
}
