/*
 * Each start command is handled in order. The service enters the foreground on API 26 and later
 * and matches the action by its suffix. A heartbeat is handled by onHeartbeat, and geofence
 * actions go to GeofenceViolationReceiverForLegacy. The service then leaves the foreground and
 * stops for that start ID. Each heartbeat records its time, broadcasts a one-update request and
 * arms a wakeup alarm for the next heartbeat, so the chain continues for as long as each heartbeat
 * runs.
 */
package com.miritec.android.location.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.location.PolicyStore;
import com.miritec.android.location.recievers.GeofenceViolationReceiverForLegacy;
import com.miritec.android.location.recievers.LocationReceiver;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.Logger;

/**
 * Handles the location events that LocationReceiver and LocationJobService hand over (location
 * v2): a heartbeat asks for one location update and sets the next heartbeat timer; a geofence
 * transition asks for one update. Runs in the foreground on API 26+ while it works.
 */
public class EventController extends Service {
    private static final String TAG = "EventController";
    /**
     * Actions are matched with endsWith, so any prefix placed before this suffix still counts as a
     * heartbeat.
     */
    private static final String ACTION_HEARTBEAT_TIMER = ".SharedIntents.ACTION_HEARTBEAT_TIMER";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service stays in the foreground only for the work below and leaves it before
        // returning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityTypes.enterForeground(this, false);
        }
        // A null intent, as on a restart, skips straight to stopping.
        String action = intent == null ? null : intent.getAction();
        Logger.debug(TAG, "action: " + action);
        if (action != null) {
            if (action.endsWith(ACTION_HEARTBEAT_TIMER)
                    || action.endsWith(".SharedIntents.ACTION_SCHEDULED_JOB_HEARTBEAT_CHECK")) {
                onHeartbeat(this);
            } else if (action.endsWith(".geofence.INNER_GEOFENCE") || action.endsWith(".geofence.OUTER_GEOFENCE")) {
                new GeofenceViolationReceiverForLegacy().onReceive(this, intent);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityTypes.exitForeground(this, true);
        }
        // Stops only if no later start command has arrived, so overlapping events still finish.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static void onHeartbeat(Context context) {
        // Stores the heartbeat time at once, without an editor.
        PolicyStore.putLong(context, "update_last_time", System.currentTimeMillis(), null);
        context.sendBroadcast(IntentFactory.create(context, ".location.START_ONE_UPDATE"));

        // The next heartbeat comes through LocationReceiver after the update frequency.
        Intent timer = IntentFactory.create(context, ACTION_HEARTBEAT_TIMER).setClass(context, LocationReceiver.class);
        // The fixed request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent, so each
        // heartbeat replaces the previous alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, timer, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Measured on the elapsed-realtime clock, so wall-clock changes do not move the next
        // heartbeat.
        long time = SystemClock.elapsedRealtime() + Features.getLocationUpdateFreq(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the alarm fires exactly, even in idle mode. Older versions use a
            // plain wakeup alarm.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pi);
        }
    }
}
