package com.miritec.android.managers;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

/**
 * The check-in requests pushes brought (AppSessionStarter.startCheckin).
 */
public final class CheckinManager {
    private static final int CHECKIN_REQUEST_ID = 1010;

    private CheckinManager() {
    }

    /** A check-in request could not be answered: its notification goes. */
    public static void clearCheckin(Context context, String memberId) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            if (shown.getId() == CHECKIN_REQUEST_ID) {
                notifications.cancel(shown.getTag(), shown.getId());
            }
        }
    }
}
