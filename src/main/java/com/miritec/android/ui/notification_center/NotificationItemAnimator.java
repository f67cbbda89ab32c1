/*
 * Works with NewNotificationsRunnable through the activity's restoredPosition. When an added row
 * finishes animating, a positive value is scrolled to and then reset to 0, so only the first
 * finished addition scrolls; 0 means no position is waiting.
 */
package com.miritec.android.ui.notification_center;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates rows coming in and going out of the notification center, keeping the scroll position
 * the list was restored at while new rows come in.
 */
class NotificationItemAnimator extends DefaultItemAnimator {
    private final NotificationCenterActivity activity;

    NotificationItemAnimator(NotificationCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAddFinished(android.support.v7.widget.RecyclerView.ViewHolder item) {
        if (activity.restoredPosition > 0) {
            activity.layoutManager.scrollToPosition(activity.restoredPosition);
            activity.restoredPosition = 0;
        }
    }
}
