/*
 * A singleton that keeps the notification center's local store in step with the server. refresh
 * starts a new thread on each call; the thread fetches the circle's list, tags each item with the
 * circle id and adds the items to NotificationDatabase. A broadcast goes out only when the store
 * reports something added. Read state is a per-circle timestamp in seconds, kept in
 * SharedPreferences; count compares it with each stored row's created value to split unread rows
 * from seen ones. Dismissal removes the row locally first and then calls the server; a server
 * failure is logged and the row is not restored.
 */
package com.miritec.android.managers;

import android.content.Context;
import android.database.Cursor;

import com.miritec.android.c.NotificationDatabase;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.models.gson.Notifications;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.utils.HttpStatus;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * The notification center's notifications: fetched from the server into NotificationDatabase when
 * a circle's center is shown or a push of a center type comes, or made on this device (a nudge);
 * observers hear ".NotificationCenterManager.NOTIFICATION_UPDATE" with EXTRA_CIRCLE_ID when new ones
 * came. They are dismissed there and on the server.
 */
public class NotificationCenterHelper {
    private static final String TAG = "NotificationCenterHelper";
    /** The push types whose notifications open the notification center. */
    private static final Set<PushNotificationType> CENTER_TYPES = EnumSet.of(PushNotificationType.TYPE_CHECKIN,
            PushNotificationType.TYPE_PANIC, PushNotificationType.TYPE_GEOFENCE_VIOLATION_IN,
            PushNotificationType.TYPE_GEOFENCE_VIOLATION_OUT, PushNotificationType.TYPE_NEW_CIRCLE_MEMBER,
            PushNotificationType.TYPE_SHARE_LOCATION_REQUEST, PushNotificationType.TYPE_LOCATION_SHARING_ON,
            PushNotificationType.TYPE_MARKETING_MESSAGE, PushNotificationType.TYPE_MARKETING_ADD_PLACE,
            PushNotificationType.TYPE_MARKETING_NEW_INVITE, PushNotificationType.TYPE_MARKETING_CREATE_CIRCLE,
            PushNotificationType.TYPE_MARKETING_ADD_PICTURE);

    private static NotificationCenterHelper instance;
    private final Context context;

    private NotificationCenterHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NotificationCenterHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationCenterHelper(context);
        }
        return instance;
    }

    /** A message push counts by what it is about (its secondary type). */
    public static boolean isNotificationCenterType(PushNotificationType type, PushNotificationType secondaryType) {
        // Example: TYPE_MESSAGE with secondary type TYPE_PANIC counts; TYPE_MESSAGE with a null
        // secondary type does not, and TYPE_MESSAGE itself is not in the set.
        PushNotificationType subject = type == PushNotificationType.TYPE_MESSAGE ? secondaryType : type;
        return subject != null && CENTER_TYPES.contains(subject);
    }

    /** A push of a center type came for the circle: its notifications are fetched again. */
    public void clearCircleNotifications(String circleId) {
        // Only starts a background refetch; stored rows stay and may be added to.
        refresh(circleId);
    }

    public void onCircleShown(String circleId) {
        refresh(circleId);
    }

    /** Notes when the circle's notifications were last seen. */
    public void onNotificationsShown(String circleId) {
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                .putLong(circleId, System.currentTimeMillis() / 1000).apply();
    }

    /** How many of the circle's stored notifications came since they were last shown. */
    public int getUnreadCount(String circleId) {
        return count(circleId, true);
    }

    /** How many of the circle's stored notifications were there when they were last shown. */
    public int getSeenCount(String circleId) {
        return count(circleId, false);
    }

    private int count(String circleId, boolean unread) {
        // A circle never shown gives 0, so every row with a positive created time counts as
        // unread.
        long lastShown = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getLong(circleId, 0);
        int count = 0;
        Cursor cursor = NotificationDatabase.getInstance(context).getNotifications(circleId);
        try {
            int created = cursor.getColumnIndex("created");
            while (cursor.moveToNext()) {
                // A row created exactly at lastShown counts as seen: with lastShown 100, a row
                // created at 101 is unread, and rows at 100 and 99 are seen.
                if ((cursor.getLong(created) > lastShown) == unread) {
                    count++;
                }
            }
        } finally {
            // The cursor is closed even if reading fails.
            cursor.close();
        }
        return count;
    }

    /** Adds a notification made on this device to its circle's center. */
    public void addNotification(Notification notification) {
        // Goes through added, so observers hear about it only if the database took it.
        added(notification.circleId, Collections.singletonList(notification));
    }

    /** Dismisses the notification here and on the server; blocks. */
    public void dismissNotification(String circleId, String notificationId) {
        // The local row is removed first, so the center updates even if the server call fails.
        NotificationDatabase.getInstance(context).dismissNotification(notificationId);
        try {
            // Network I/O runs on the calling thread, so this must be called off the main thread.
            ApiClient.delete(context, String.format(Notifications.BASE_URL, circleId) + "/" + notificationId);
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "could not dismiss " + notificationId + ": " + e);
        }
    }

    private void refresh(final String circleId) {
        // A null circle id starts no thread.
        if (circleId == null) {
            return;
        }
        // Each call starts its own thread, so two quick calls for one circle fetch twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(circleId);
            }
        }, TAG).start();
    }

    private void fetch(String circleId) {
        try {
            HttpClient.ApiResponse response = ApiClient.get(context, String.format(Notifications.BASE_URL, circleId));
            // A non-success status is logged, and nothing is stored or broadcast.
            if (!HttpStatus.isSuccessful(response.status)) {
                Logger.warn(TAG, "notifications not fetched: " + response.message);
                return;
            }
            List<Notification> notifications = ApiClient.getInstance().fromJson(response.json.toString(), Notifications.class)
                    .getNotificationList();
            for (Notification notification : notifications) {
                // Items are tagged with the requested circle before they are stored, whatever the
                // response held.
                notification.circleId = circleId;
            }
            added(circleId, notifications);
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "notifications not fetched: " + e);
        }
    }

    private void added(String circleId, List<Notification> notifications) {
        // The result of addNotifications is taken as the count of added rows; zero sends no
        // broadcast.
        if (NotificationDatabase.getInstance(context).addNotifications(notifications) > 0) {
            context.sendBroadcast(IntentFactory.create(context, ".NotificationCenterManager.NOTIFICATION_UPDATE")
                    .putExtra("EXTRA_CIRCLE_ID", circleId));
        }
    }
}
