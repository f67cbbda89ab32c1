/*
 * Smooth-scrolls the notification list back to its first row and then asks the activity to hide
 * the banner that announced the new rows.
 */
package com.miritec.android.ui.notification_center;

import android.view.View;

/**
 * The "new notifications" banner scrolls up to them.
 */
class BannerClickListener implements View.OnClickListener {
    private final NotificationCenterActivity activity;

    BannerClickListener(NotificationCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.recyclerView.smoothScrollToPosition(0);
        activity.hideNewNotificationsBanner();
    }
}
