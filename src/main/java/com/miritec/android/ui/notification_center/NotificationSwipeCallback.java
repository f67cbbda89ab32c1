/*
 * Lets every row be swiped. On dismissal it hides the row in the adapter at once and then starts
 * the activity's DismissNotificationTask with the circle and the notification's id.
 */
package com.miritec.android.ui.notification_center;

import android.support.v7.widget.RecyclerView;

import com.miritec.android.models.gson.Notification;

/**
 * A swiped notification is dismissed.
 */
class NotificationSwipeCallback implements SwipeTouchListener.SwipeCallback {
    private final NotificationCenterActivity activity;

    NotificationSwipeCallback(NotificationCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean canSwipe(int position) {
        return true;
    }

    @Override
    public void onDismiss(RecyclerView recyclerView, int position) {
        // hide must run first: it reads the notification at this position before the row leaves
        // the adapter's count.
        Notification notification = activity.adapter.hide(position);
        activity.new DismissNotificationTask(activity.circleId, notification.id).execute();
    }
}
