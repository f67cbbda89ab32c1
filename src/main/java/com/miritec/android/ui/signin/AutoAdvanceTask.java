/*
 * A Runnable posted repeatedly for the intro slides: each run moves the pager one page and asks
 * the activity to post the next run.
 */
package com.miritec.android.ui.signin;

import android.support.v4.view.ViewPager;

import com.miritec.android.res.Ids;

/**
 * While auto-advance is on, shows the next slide (after the last, the first) and schedules the
 * next run.
 */
class AutoAdvanceTask implements Runnable {
    private final IntroActivity activity;

    AutoAdvanceTask(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A run that was already queued when auto-advance was turned off ends here without
        // rescheduling, so the loop stops.
        if (!activity.autoAdvanceEnabled) {
            return;
        }
        ViewPager pager = (ViewPager) activity.findViewById(Ids.signinPager);
        // The page wraps with modulo: with 4 slides, page 3 goes to 0.
        pager.setCurrentItem((activity.currentPage + 1) % IntroActivity.slideLayoutIds.length);
        activity.scheduleAutoAdvance();
    }
}
