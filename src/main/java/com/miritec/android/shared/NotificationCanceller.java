/*
 * Cancels notifications through the system NotificationManager and builds the per-circle message
 * notification with NotificationBuilder, which also shows it. All circle notifications share one
 * id and use the circle id as the tag, so each circle has one slot that later messages replace.
 * The tap action is a PendingIntent whose request code comes from the circle id.
 */
package com.miritec.android.shared;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.NotificationBuilder;
import com.miritec.utils360.NotificationCallbacks;

/**
 * Shows and removes the app's notifications.
 */
public final class NotificationCanceller {
    /**
     * This id is shared by every circle notification, and the tag tells them apart.
     */
    private static final int CIRCLE_NOTIFICATION_ID = 5001;

    private NotificationCanceller() {
    }

    /**
     * This cancels only the notification posted with this id and no tag.
     */
    public static void cancel(Context context, int id) {
        manager(context).cancel(id);
    }

    public static void cancelAll(Context context) {
        manager(context).cancelAll();
    }

    /**
     * The new-message notification of a circle, one per circle (tagged with its id). Tapping it
     * opens the app with the circle id and the push data.
     */
    public static NotificationBuilder showCircleNotification(Context context, String circleId, String data, String message,
                                                             NotificationCallbacks.Listener listener) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // When the package has no launch activity, a bare MAIN intent limited to this package is
        // used instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        intent.putExtra("com.miritec.push.TYPE", "fc");
        intent.putExtra("com.miritec.push.CIRCLE_ID", circleId);
        intent.putExtra("com.miritec.push.PUSH_EXTRA", data);
        // Request codes taken from circleId.hashCode() keep each circle's PendingIntent separate,
        // and FLAG_UPDATE_CURRENT replaces its extras with the newest data.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, circleId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // A null or empty message falls back to the new_message string.
        NotificationBuilder builder = new NotificationBuilder(context)
                .setTag(circleId)
                .setId(CIRCLE_NOTIFICATION_ID)
                .setContentIntent(pendingIntent)
                .setText(TextUtils.isEmpty(message) ? context.getString(R.string.new_message) : message);
        builder.show();
        return builder;
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
