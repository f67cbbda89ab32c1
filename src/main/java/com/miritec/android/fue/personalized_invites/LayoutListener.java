/*
 * Runs on every layout pass of the activity's content view and hides or shows the welcome
 * according to how much of the window the keyboard covers.
 */
package com.miritec.android.fue.personalized_invites;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

/**
 * While the keyboard takes the lower part of the screen, the welcome gives the password room.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final PersonalizedInviteeActivity activity;

    LayoutListener(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        activity.contentView.getWindowVisibleDisplayFrame(visible);
        // The height of the root view that lies outside the visible frame, i.e. what the keyboard
        // covers.
        int hidden = activity.contentView.getRootView().getHeight() - visible.height();
        // The bar is 200 dp in pixels. At density 2.0, more than 400 hidden pixels hides the
        // welcome, and 400 or fewer shows it.
        if (hidden > activity.getResources().getDisplayMetrics().density * 200) {
            activity.hideWelcome();
        } else {
            activity.showWelcome();
        }
    }
}
