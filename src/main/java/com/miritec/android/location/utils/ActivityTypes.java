/*
 * Static helpers shared by the location code. The tracking checks combine the location permission
 * with the login state. Foreground work goes through enterForeground and exitForeground, which
 * share one notification id and a low-importance channel that is created on first use on API 26
 * and later. Location ages are measured against the wall clock, and the send and heartbeat times
 * live in PolicyStore under fixed keys. The remaining helpers pick the strongest Wi-Fi scan result
 * and turn geofence errors and activity types into strings.
 */
package com.miritec.android.location.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.belroria.android.c.R;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.location.CellLocationManager;
import com.miritec.android.location.PolicyStore;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.BatteryUtils;

import java.util.List;

/**
 * Helpers of the location code: whether location may be tracked, location ages, the location
 * notifications (foreground service, missing permission), heartbeat and send times, Wi-Fi scan
 * results, geofence errors and the names of detected activities.
 */
public final class ActivityTypes {
    private static final String CHANNEL_ID = "location";
    /**
     * The foreground and permission notifications use different ids, so each can be shown or
     * removed without touching the other.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 3001;
    private static final int PERMISSION_NOTIFICATION_ID = 3002;
    /** A location more than 10 s ahead of the clock comes from the future. */
    private static final long FUTURE_TOLERANCE = 10000L;

    private ActivityTypes() {
    }

    // region Permissions

    public static boolean canGetScanResults(Context context) {
        return BatteryUtils.hasLocationPermission(context);
    }

    /** Location permission granted and a user logged in. */
    public static boolean canTrackLocation(Context context) {
        return BatteryUtils.hasLocationPermission(context) && SettingsPrefs.isLoggedIn(context);
    }

    /** Whether a foreground service runs while the location is sampled (API 26+, by feature). */
    public static boolean needsForegroundService(Context context) {
        // Both parts must hold; on API 25 and below the result is always false, whatever the
        // feature flag says.
        return Build.VERSION.SDK_INT > 25 && Features.isEnabledForAnyCircle(context, "locationV2FgSvcDuringSampling");
    }

    // endregion

    // region Notifications

    private static Notification buildNotification(Context context, int textRes, int iconRes, boolean showProgress) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; the lookup makes sure the channel is created once
        // rather than on every notification.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.location_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentText(context.getString(textRes))
                .setProgress(0, 0, showProgress)
                .build();
    }

    /** Runs the service in the foreground with the "Updating…" notification. */
    public static void enterForeground(Service service, boolean showProgress) {
        // startForeground requires a notification; calling it again with the same id replaces the
        // notification already shown.
        service.startForeground(FOREGROUND_NOTIFICATION_ID,
                buildNotification(service, R.string.updating, R.drawable.ic_status_location_sharing_on, showProgress));
    }

    public static void exitForeground(Service service, boolean removeNotification) {
        service.stopForeground(removeNotification);
    }

    public static void onForegroundServiceStart(Service service, boolean showProgress) {
        // Same effect as enterForeground, so both entry points share one notification id.
        enterForeground(service, showProgress);
    }

    public static void onForegroundServiceStop(Service service, boolean removeNotification) {
        exitForeground(service, removeNotification);
    }

    /** Tells the user that location permission is off; a tap opens the app's settings. */
    public static void showPermissionNotification(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        Notification notification = buildNotification(context, R.string.location_permission_off,
                R.drawable.ic_status_location_paused, false);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates this same
        // PendingIntent instead of making a second one.
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Repeated calls replace the single notification; cancelPermissionNotification removes it
        // by the same id.
        manager.notify(PERMISSION_NOTIFICATION_ID, notification);
    }

    public static void cancelPermissionNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(PERMISSION_NOTIFICATION_ID);
    }

    // endregion

    // region Times

    /** Milliseconds since the location was taken; negative for a time ahead of the clock. */
    public static long getLocationAge(Location location) {
        // Example: a fix stamped 1000 ms, read when the clock shows 5000 ms, has an age of 4000; a
        // stamp ahead of the clock gives a negative age.
        return System.currentTimeMillis() - location.getTime();
    }

    public static long getAge(Location location) {
        return getLocationAge(location);
    }

    public static boolean isFromFuture(Location location) {
        // Only a stamp more than 10 s ahead counts: an age of -10000 is not from the future, but
        // -10001 is. Small clock differences therefore pass.
        return getLocationAge(location) < -FUTURE_TOLERANCE;
    }

    /** The time of the last periodic location update (heartbeat). */
    public static long getLastHeartbeatTime(Context context, long defValue) {
        return PolicyStore.getLong(context, "update_last_time", defValue, null);
    }

    public static boolean shouldCheckHeartbeat(Context context) {
        return canTrackLocation(context);
    }

    public static long getLastSentTime(Context context, long defValue) {
        return PolicyStore.getLong(context, "location_last_sent_time", defValue, null);
    }

    public static void setLastSentTime(Context context, long time) {
        PolicyStore.putLong(context, "location_last_sent_time", time, null);
    }

    /** Each update timer makes sure the serving cell check is still scheduled. */
    public static void onUpdateTimer(Context context) {
        // Nothing is scheduled while tracking is not allowed.
        if (canTrackLocation(context)) {
            CellLocationManager.ensureCellAlarm(context);
        }
    }

    // endregion

    /** The scan result with the strongest signal; null for none or unreadable (null) results. */
    public static ScanResult getStrongestResult(List<ScanResult> results) {
        ScanResult strongest = null;
        if (results == null) {
            return null;
        }
        for (ScanResult result : results) {
            // Strictly greater, so on equal levels the earlier result in the list wins. level is
            // in dBm, so a value nearer zero is stronger: -40 beats -70. An empty list never
            // enters the loop and gives null.
            if (strongest == null || result.level > strongest.level) {
                strongest = result;
            }
        }
        return strongest;
    }

    public static String getErrorString(GeofencingEvent event) {
        // The error code is turned into the readable constant name provided by Play services.
        return GeofenceStatusCodes.getStatusCodeString(event.getErrorCode());
    }

    /** The name of a DetectedActivity type as the server takes it, e.g. "in_vehicle"; "unknown" for others. */
    public static String nameOf(int type) {
        // Types not listed, such as DetectedActivity.UNKNOWN, fall through to the default case.
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.RUNNING:
                return "running";
            default:
                return "unknown";
        }
    }
}
