/*
 * Works out the current index from the slider's progress and asks the list adapter to redraw so
 * the row at that index can show as current. If no adapter exists yet, only the index is updated.
 */
package com.miritec.android.ui.history;

/** Shows the list again, with the place the period slider is on marked. */
class ListRefreshRunnable implements Runnable {
    private final HistoryActivity activity;

    ListRefreshRunnable(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.currentIndex = activity.getIndexFromProgress();
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
