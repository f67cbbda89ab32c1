/*
 * Keeps activity.currentPage, which AutoAdvanceTask counts from, in step with the pager.
 */
package com.miritec.android.ui.signin;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.miritec.android.res.Ids;
import com.miritec.android.shared.utils.Analytics;

/**
 * Follows the intro's slides: the page indicator shows the page, each page is logged
 * ("reg-tour-n"), and the swipe hint fades once the user has moved on.
 */
class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final IntroActivity activity;

    PageChangeListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentPage = position;
        activity.pageIndicator.onPageSelected(position);
        // Pages are logged from 1: position 0 is logged as "reg-tour-1".
        Analytics.logEvent("reg-tour-" + (position + 1));
        // Page 0 never fades the arrow, and once the arrow is no longer VISIBLE, later pages skip
        // this step.
        if (position > 0 && activity.findViewById(Ids.arrow_layout).getVisibility() == View.VISIBLE) {
            activity.fadeOutArrow();
        }
    }
}
