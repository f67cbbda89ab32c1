/*
 * Moves the history one day earlier through changeDay(-1), then refreshes the arrows and logs the
 * event; unlike the opposite arrow, it never hides the upgrade prompt.
 */
package com.miritec.android.ui.history;

import android.view.View;

/**
 * The day-back arrow's listener: the history one day back; past what the free history keeps,
 * the upgrade prompt shows.
 */
class ForwardButtonListener implements View.OnClickListener {
    private final HistoryActivity activity;

    ForwardButtonListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.changeDay(-1);
        activity.updateArrows();
        activity.logHistoryEvent();
    }
}
