/*
 * Posts and cancels notifications through the system NotificationManager, where each one is keyed
 * by tag and id. Message notifications are cancelled by matching the circle id stored in their
 * extras. Connected-home notifications share one id with a tag per circle, so each new progress,
 * result or action notification replaces the previous one, and clearNotifications removes it.
 * Action buttons send commands to IOTIntentService through PendingIntents that carry the circle,
 * the place and an optional metric. Check-in and place-alert notifications get their own tags, so
 * several can be shown at once.
 */
package com.miritec.android.managers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.belroria.android.c.R;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.services.IOTIntentService;
import com.miritec.android.shared.utils.NotificationBuilder;

/**
 * The app's notifications of a session: the ones a screen clears when the user opens what they
 * are about, the check-in requests and place alerts pushes bring, and those of the circle's
 * connected home (one per circle, replaced as its commands go on).
 */
public final class AppSessionStarter {
    /** The id of message notifications (PushNotificationReceiver.notificationBaseId). */
    private static final int MESSAGE_NOTIFICATION_ID = 2020;

    /**
     * The circle id is appended to this prefix, so each circle gets its own connected-home slot
     * under HOME_ID.
     */
    private static final String HOME_TAG = "com.miritec.iot.";
    private static final int HOME_ID = 1100;
    /**
     * The command name is appended to the package name plus this prefix to build the action, for
     * example package + prefix + DISARM.
     */
    private static final String ACTION = ".CustomIntent.ACTION_CONNECTED_HOME_";

    private AppSessionStarter() {
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Clears the message notifications of the circle, as its messages are shown. */
    public static void start(Context context, String circleId) {
        // getActiveNotifications lists only this app's notifications now shown; each one is
        // matched by id first and then by the circle id in its extras.
        for (StatusBarNotification shown : notifications(context).getActiveNotifications()) {
            if (shown.getId() == MESSAGE_NOTIFICATION_ID
                    && circleId != null && circleId.equals(shown.getNotification().extras.getString("EXTRA_CIRCLE_ID"))) {
                // Cancelling needs the tag as well as the id, because notifications with the same
                // id but different tags are separate.
                notifications(context).cancel(shown.getTag(), shown.getId());
            }
        }
    }

    /** Clears every notification with this id, whatever its tag. */
    public static void start(Context context, int notificationId) {
        for (StatusBarNotification shown : notifications(context).getActiveNotifications()) {
            // Removes every notification with this id at once, such as the check-in requests,
            // whose tags each carry a circle id.
            if (shown.getId() == notificationId) {
                notifications(context).cancel(shown.getTag(), shown.getId());
            }
        }
    }
    /** A connected-home session starts without the last one's notifications. */
    public static void startSession(String circleId, Context context) {
        clearNotifications(circleId, context);
    }

    public static void clearNotifications(String circleId, Context context) {
        // The tag and id must match the ones set in home(), or the notification stays.
        notifications(context).cancel(HOME_TAG + circleId, HOME_ID);
    }

    public static void clearConnectedHome(String circleId, Context context) {
        clearNotifications(circleId, context);
    }

    private static NotificationBuilder home(Context context, String circleId) {
        return new NotificationBuilder(context).setTag(HOME_TAG + circleId).setId(HOME_ID);
    }

    private static PendingIntent command(Context context, String command, String circleId, String placeId, String metric, int request) {
        return IOTIntentService.createPendingIntent(context, context.getPackageName() + ACTION + command, placeId, circleId, metric, request);
    }

    /** A push about the circle's security system: arming or disarming soon offers to do it, the rest tells it. */
    public static void startConnectedHome(Context context, PushNotificationType type, String message, String circleId, String placeId) {
        NotificationBuilder notification = home(context, circleId).setType(NotificationBuilder.NotificationType.ACTION).setText(message);
        // Any other push type shows only the message, with no buttons.
        if (type == PushNotificationType.TYPE_CONNECTED_HOME_ARM) {
            // Only the arm-away command carries a metric; each button passes its own request
            // number.
            notification.addAction(context.getString(R.string.arm_away), command(context, "ARM_AWAY", circleId, placeId, "adt-push-everyone_left-arm_away", 1101))
                    .addAction(context.getString(R.string.arm_stay), command(context, "ARM_STAY", circleId, placeId, null, 1102));
        } else if (type == PushNotificationType.TYPE_CONNECTED_HOME_DISARM) {
            notification.addAction(context.getString(R.string.disarm), command(context, "DISARM", circleId, placeId, null, 1103))
                    .addAction(context.getString(R.string.turn_on_lights), command(context, "TURN_ON_LIGHTS", circleId, placeId, null, 1104));
        }
        notification.show();
    }

    public static void showProgressNotification(Context context, String title, String text, String circleId, String placeId) {
        home(context, circleId).setTitle(title).setText(text).show();
    }

    public static void showResultNotification(Context context, String text, String circleId, String placeId, boolean success) {
        home(context, circleId).setText(text).show();
    }

    /** After a disarm: offers to arm again (the metric goes with that command). */
    public static void showResultNotificationWithMetric(Context context, String text, String circleId, String placeId, boolean success,
            String metric) {
        home(context, circleId).setText(text)
                .addAction(context.getString(R.string.arm_away), command(context, "ARM_AWAY", circleId, placeId, metric, 1105)).show();
    }

    /** A failed command: offers to try it again. */
    public static void showResultNotificationWithAction(Context context, String text, String circleId, String placeId, boolean success,
            PendingIntent retry) {
        home(context, circleId).setType(NotificationBuilder.NotificationType.ACTION).setText(text)
                .addAction(context.getString(R.string.retry), retry).show();
    }

    /** A member of the circle asks the user to check in. */
    public static void startCheckin(Context context, PendingIntent content, String circleId, String message, String trackingData) {
        // One tag per circle and a shared id, so CheckinManager.clearCheckin can remove all of
        // them by id alone.
        new NotificationBuilder(context).setTag("com.miritec.service.CHECKIN_REQUEST." + circleId).setId(CheckinManager.CHECKIN_REQUEST_ID)
                .setType(NotificationBuilder.NotificationType.ACTION).setContentIntent(content).setText(message).show();
    }

    /** A member arrived at or left a place; one notification per member and circle. */
    public static void startPlaceAlert(Context context, PendingIntent content, String message, String header, String memberId,
            String circleId, String groupId, String extra, String trackingData) {
        // The tag joins the circle id and the member id with no separator, so each pair replaces
        // only its own alert.
        new NotificationBuilder(context).setTag(circleId + memberId).setId(1003).setContentIntent(content).setTitle(header)
                .setText(message).setGroup(circleId, memberId).show();
    }
}
