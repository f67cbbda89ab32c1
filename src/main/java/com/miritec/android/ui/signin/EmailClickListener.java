/*
 * Clears autoAdvanceEnabled and removes any queued AutoAdvanceTask; the cleared flag also keeps a
 * run already under way from rescheduling.
 */
package com.miritec.android.ui.signin;

import android.view.View;

/**
 * A tap in the intro's email field stops the slides from moving on by themselves.
 */
class EmailClickListener implements View.OnClickListener {
    private final IntroActivity activity;

    EmailClickListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.autoAdvanceEnabled = false;
        activity.handler.removeCallbacks(activity.autoAdvanceTask);
    }
}
