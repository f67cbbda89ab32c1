/*
 * Sets the activity's new-notifications banner to GONE once the animation it listens to ends. The
 * faded view then no longer takes layout space or catches touches.
 */
package com.miritec.android.ui.notification_center;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Takes the faded banner out of the layout.
 */
class BannerFadeOutListener extends AnimatorListenerAdapter {
    private final NotificationCenterActivity activity;

    BannerFadeOutListener(NotificationCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.newNotificationsBanner.setVisibility(View.GONE);
    }
}
