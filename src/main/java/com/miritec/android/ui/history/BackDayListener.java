/*
 * Moves the history one day later, then refreshes the arrows and logs the event. updateArrows runs
 * after changeDay so the arrows match the new day.
 */
package com.miritec.android.ui.history;

import android.view.View;

/** The day-forward arrow's listener: the history one day later, up to today. */
class BackDayListener implements View.OnClickListener {
    private final HistoryActivity activity;

    BackDayListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.changeDay(1);
        // The upgrade prompt is hidden only when the move leaves limitReached false.
        if (!activity.limitReached) {
            activity.hideUpgradePrompt();
        }
        activity.updateArrows();
        activity.logHistoryEvent();
    }
}
