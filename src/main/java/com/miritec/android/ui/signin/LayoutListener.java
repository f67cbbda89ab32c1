/*
 * Runs on every layout pass of the watched view and shows or hides activity.tourLayout.
 */
package com.miritec.android.ui.signin;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Makes room for the keyboard: while it takes more than 100dp of the window, the slides are
 * hidden and the email field stays in view.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final IntroActivity activity;
    private final View rootView;

    LayoutListener(IntroActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public void onGlobalLayout() {
        // The gap between the root view's height and this view's height is taken as the keyboard's
        // height.
        int keyboard = rootView.getRootView().getHeight() - rootView.getHeight();
        // The threshold is 100dp converted to pixels. At density 3.0 it is 300 px; a root of 1920
        // and a view of 1100 leave 820, so the tour is hidden.
        boolean shown = keyboard > 100 * rootView.getResources().getDisplayMetrics().density;
        activity.tourLayout.setVisibility(shown ? View.GONE : View.VISIBLE);
    }
}
