/*
 * Each touch clears autoAdvanceEnabled and removes the queued AutoAdvanceTask.
 */
package com.miritec.android.ui.signin;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the slides stops them from moving on by themselves; the pager still gets the touch.
 */
class PagerTouchListener implements View.OnTouchListener {
    private final IntroActivity activity;

    PagerTouchListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.autoAdvanceEnabled = false;
        activity.handler.removeCallbacks(activity.autoAdvanceTask);
        // Returning false leaves the event unconsumed, so the pager still swipes.
        return false;
    }
}
