/*
 * Turns a tap on a notification row into a map intent for that notification's member in the
 * activity's current circle. A notification whose member id is null or empty is ignored.
 */
package com.miritec.android.ui.notification_center;

import android.text.TextUtils;

import com.miritec.android.map.MapIntents;
import com.miritec.android.models.gson.Notification;

/**
 * A tapped notification about a member opens the map on that member.
 */
class AdapterItemListener implements NotificationCenterAdapter.ItemListener {
    private final NotificationCenterActivity activity;

    AdapterItemListener(NotificationCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClicked(Notification notification) {
        if (!TextUtils.isEmpty(notification.memberId)) {
            activity.startActivity(MapIntents.createMemberIntent(activity, notification.memberId, activity.circleId));
        }
    }
}
