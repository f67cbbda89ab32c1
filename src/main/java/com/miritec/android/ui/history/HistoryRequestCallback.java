/*
 * Takes the result of a history request for one day and hands it to HistoryActivity. A success
 * shows a copy of the records, and a failure shows a toast and then an empty day. show() cancels
 * any running load task, replaces the activity's records, rebuilds the map's overlay items from
 * the active records only, and redraws the map. The upgrade prompt follows a success only when the
 * activity has already set limitReached.
 */
package com.miritec.android.ui.history;

import android.widget.Toast;

import com.miritec.android.api.request.history.HistoryRequester;
import com.miritec.android.history.HistoryRecord;
import com.miritec.android.res.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * The day's history has come: the list and the map show it (the places with a position, newest
 * first), and a day past what the free history keeps asks for premium.
 */
class HistoryRequestCallback implements HistoryRequester.Callback {
    private final HistoryActivity activity;

    HistoryRequestCallback(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHistoryReceived(String userId, int daysBack, List<HistoryRecord> records) {
        // A new list is passed, so what the activity later does to its list does not touch the
        // list the requester delivered.
        show(new ArrayList<HistoryRecord>(records));
        if (activity.limitReached) {
            activity.showUpgradePrompt();
        }
    }

    @Override
    public void onHistoryFailed(String userId, int daysBack) {
        Toast.makeText(activity, Strings.history_not_loaded, Toast.LENGTH_LONG).show();
        // The empty list still goes through show(), so the map and list drop the places of the day
        // shown before.
        show(new ArrayList<HistoryRecord>());
    }

    @SuppressWarnings("unchecked")
    void show(List<HistoryRecord> records) {
        // The task is cancelled with interruption and the field is cleared, so no older load stays
        // attached to the screen.
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            activity.loadTask = null;
        }
        activity.overlayItems = new ArrayList();
        activity.setRecords(records);
        // Iterates activity.records, not the parameter, so it sees whatever setRecords() stored.
        // Inactive records stay in the list but get no map item.
        for (Object record : activity.records) {
            if (!((HistoryRecord) record).isInactive()) {
                activity.overlayItems.add(new HistoryItem((HistoryRecord) record));
            }
        }
        activity.refreshMap();
    }
}
