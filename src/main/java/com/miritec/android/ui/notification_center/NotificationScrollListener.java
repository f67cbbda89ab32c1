/*
 * Passes scroll-state changes on to the activity's swipeScrollListener, when one is set, so that
 * SwipeTouchListener learns when the user drags the list. On every scroll it hides the banner if
 * the first row is in view.
 */
package com.miritec.android.ui.notification_center;

import android.support.v7.widget.RecyclerView;

/**
 * Scrolling up to the newest notifications hides the "new notifications" banner; scrolling also
 * pauses swiping.
 */
class NotificationScrollListener extends RecyclerView.OnScrollListener {
    private final NotificationCenterActivity activity;

    NotificationScrollListener(NotificationCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (activity.swipeScrollListener != null) {
            activity.swipeScrollListener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Position 0 means the newest row is in view, so the banner has nothing left to point to.
        if (activity.layoutManager.findFirstVisibleItemPosition() == 0) {
            activity.hideNewNotificationsBanner();
        }
    }
}
