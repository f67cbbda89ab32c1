/*
 * Shows and removes notifications through the system notification service, each one keyed by a tag
 * and an id together. Both show forms end in one builder chain, and cancel goes straight to the
 * NotificationManager, so the tag and id used to show a notification must be the ones used to
 * remove it.
 */
package com.miritec.android.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.miritec.android.shared.utils.NotificationBuilder;

/**
 * The older screens' notifications, each known by a tag and an id: shows one that opens the given
 * screen, and takes one away.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * The system matches on tag and id together, so the same id under another tag is a different
     * notification and stays.
     */
    public static void cancelNotification(Context context, String tag, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, id);
    }

    /**
     * Does exactly what cancelNotification does; both names lead to the one call.
     */
    public static void cancel(Context context, String tag, int id) {
        cancelNotification(context, tag, id);
    }

    /** Shows the message; with sound it also rings, vibrates and blinks as the phone is set to. */
    public static void showNotification(Context context, String tag, int id, PendingIntent action, String message, boolean sound) {
        // Without sound, defaults is 0, so nothing rings or vibrates. This form is never ongoing
        // and always passes autoCancel as true.
        showNotification(context, tag, id, action, message, sound ? Notification.DEFAULT_ALL : 0, false, true);
    }

    /** defaults: Notification.DEFAULT_* flags; an ongoing one stays until the app takes it away. */
    public static void showNotification(Context context, String tag, int id, PendingIntent action, String message,
                                        int defaults, boolean ongoing, boolean autoCancel) {
        new NotificationBuilder(context).setTag(tag).setId(id).setText(message).setContentIntent(action)
                .setDefaults(defaults).setOngoing(ongoing).setAutoCancel(autoCancel).show();
    }
}
