package com.miritec.android.managers;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

/**
 * The app's notifications of a session: the ones a screen clears when the user opens what they
 * are about.
 */
public final class AppSessionStarter {
    /** The id of message notifications (PushNotificationReceiver.notificationBaseId). */
    private static final int MESSAGE_NOTIFICATION_ID = 2020;

    private AppSessionStarter() {
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Clears the message notifications of the circle, as its messages are shown. */
    public static void start(Context context, String circleId) {
        for (StatusBarNotification shown : notifications(context).getActiveNotifications()) {
            if (shown.getId() == MESSAGE_NOTIFICATION_ID
                    && circleId != null && circleId.equals(shown.getNotification().extras.getString("EXTRA_CIRCLE_ID"))) {
                notifications(context).cancel(shown.getTag(), shown.getId());
            }
        }
    }

    /** Clears every notification with this id, whatever its tag. */
    public static void start(Context context, int notificationId) {
        for (StatusBarNotification shown : notifications(context).getActiveNotifications()) {
            if (shown.getId() == notificationId) {
                notifications(context).cancel(shown.getTag(), shown.getId());
            }
        }
    }
}
