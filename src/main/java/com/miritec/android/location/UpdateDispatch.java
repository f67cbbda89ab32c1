/*
 * Drives the periodic location update timer from system and app broadcasts. Update, timer,
 * package-replaced and flag-updated actions call scheduleUpdate, which starts one location update
 * at once and arms an alarm for the next. Connectivity, power, dock, screen and provider events
 * instead either run an overdue update or re-arm the alarm for the rest of the interval. The
 * PolicyStore keys update_last_time and update_freqency carry the timing between calls, and the
 * push-wakeup preferences written here are read back by SendLocationService. While the
 * locationV2Heartbeat flag is on, the timer is cancelled and every action except shutdown is
 * ignored.
 */
package com.miritec.android.location;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.location.services.LocationJobService;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.DebugLog2;
import com.miritec.android.shared.utils.Logger;

import java.util.Random;

public class UpdateDispatch extends BroadcastReceiver {
    /**
     * Marks the start of a push-driven wakeup only if none is already active, so repeated pushes
     * before a send keep the earliest receipt time. SendLocationService.recordWakeupResult clears
     * the flag after the send.
     */
    private void markPushWorkflowReceived(Context context) {
        // Save when the location wakeup push was received.
        SharedPreferences sharedPrefs = context.getSharedPreferences("location_push_workflow", 0);
        boolean isLocPushWorkflowInProgress = sharedPrefs.getBoolean("PREF_LOC_PUSH_WORKFLOW_ACTIVE", false);
        if (!isLocPushWorkflowInProgress) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("PREF_LOC_PUSH_WORKFLOW_ACTIVE", true).apply();
            long now = System.currentTimeMillis();
            editor.putLong("PREF_LOC_PUSH_RECEIVED_WAKE_TIME", now).apply();
            String nowMsg = "Received Location PUSH. Epoch time = " + now;
            DebugLog.logDebug("DEBUG_LOG_LOC_PUSH_WORKFLOW", nowMsg);
            Logger.info("UpdateDispatch", nowMsg);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("UpdateDispatch", "Action: " + action);

        if (Features.isEnabledForAnyCircle(context, "locationV2Heartbeat") &&
                !action.equals(Intent.ACTION_SHUTDOWN)) {
            DebugLog2.log(context, "UpdateDispatch", "Ignoring " + action + " since v2 heartbeat is enabled");
            stopUpdates(context);
            return;
        }

        // Actions are matched by suffix because app actions carry the package name as a prefix, as
        // buildUpdateTimerIntent and sendUpdateBroadcast show.
        final boolean isAutomaticUpdate = action.endsWith(".update.SEND_UPDATE");
        final boolean isTimerUpdate = action.endsWith(".update.SEND_UPDATE_TIMER");

        String lmode = null;
        // After an app update, the old alarm tied to the .update.SEND_UPDATE action is cancelled;
        // FLAG_NO_CREATE yields null when no such PendingIntent exists. The action then falls into
        // the branch below, which schedules a fresh timer.
        if (action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            // Cancel old alerts and setup new ones with the new code
            PendingIntent alarmUpdate = PendingIntent.getBroadcast(context, 0,
                    IntentFactory.create(context, UpdateDispatch.UPDATE_BROADCAST_ACTION), PendingIntent.FLAG_NO_CREATE);
            if (alarmUpdate != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(alarmUpdate);
                alarmUpdate.cancel();
            }
        }

        if (isAutomaticUpdate || isTimerUpdate
                || action.equals("android.intent.action.MY_PACKAGE_REPLACED")
                || action.endsWith(".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED")) {
            // An lmode of push starts the wakeup latency timing before the update is scheduled.
            // Without the extra, lmode stays null and no mode is forwarded.
            if (intent.hasExtra("EXTRA_LMODE")) {
                lmode = intent.getStringExtra("EXTRA_LMODE");
                if (lmode.equals("push")) {
                    markPushWorkflowReceived(context);
                }
            }
            scheduleUpdate(context, lmode);

            // On API 26 and up, timer firings also ask for a location provider check, schedule any
            // needed jobs and notify ActivityTypes, in that order.
            if (isTimerUpdate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Explicitly check the location providers on each timer update
                Intent checkLocationProvidersIntent = IntentFactory.create(context,
                        ".SharedIntents.ACTION_CHECK_LOCATION_PROVIDERS");
                context.startService(checkLocationProvidersIntent);
                // Check to see if we need an 'unplugged' or 'network available' job to be running
                scheduleJobsIfNeeded(context);

                ActivityTypes.onUpdateTimer(context);
            }
        } else if (action.endsWith(".update.FREQUENCY_CHANGED")) {
            // The default of 900,000 ms is 15 minutes. The next scheduleUpdate overwrites this key
            // with the frequency from Features.
            PolicyStore.putLong(context, "update_freqency", intent.getLongExtra("update_freqency", 900000L), null);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                || action.equals(Intent.ACTION_POWER_CONNECTED)
                || action.equals(Intent.ACTION_POWER_DISCONNECTED)
                || action.equals(Intent.ACTION_DOCK_EVENT)
                || action.equals(Intent.ACTION_SCREEN_ON)
                || action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)
                || action.endsWith(".SharedIntents.ACTION_SCHEDULED_JOB_HEARTBEAT_CHECK")) {

            // Every network is logged, but the timer is touched only when the active network is
            // connected or connecting.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            logNetworkInfo(cm.getAllNetworkInfo());
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            // Only touch the update timer when a network is available
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                // Reset the update timer
                PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
                long now = System.currentTimeMillis();
                long lastUpdateTime = PolicyStore.getLong(context, "update_last_time", now, editor);
                // Overdue means more than twice the interval. With 900,000 ms, a last update 31
                // minutes ago triggers an update now, while one 20 minutes ago only re-arms the
                // alarm for the rest of the interval. With no stored time the default is now, so
                // the timer is only reset.
                if (System.currentTimeMillis() - lastUpdateTime > PolicyStore.getLong(context, "update_freqency", 900000L, editor) * 2) {
                    scheduleUpdate(context, null);
                } else {
                    resetUpdateTimer(context);
                }
                editor.commit(context);
            }

            // On API 26 and up, a power disconnect schedules a job whatever the network state.
            if (action.equals(Intent.ACTION_POWER_DISCONNECTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  // Schedule a job for after power is disconnected
                  LocationJobService.schedulePowerConnectedJob(context);
            }
        }
        // Checked apart from the branches above, so a shutdown is handled even when the heartbeat
        // flag made every other action return early. The location goes out with mode int and a
        // shutdown flag in its extras.
        if (action.equals(Intent.ACTION_SHUTDOWN)) {
            Bundle shutdown = new Bundle();
            shutdown.putBoolean("shutdown", true);
            LocationDispatch.sendLocation(context, "int", shutdown);
        }
        if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // The state extra is true when airplane mode was turned on. Turning it off does
            // nothing here.
            if (intent.hasExtra("state") && intent.getBooleanExtra("state", false)) {
                PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
                // An active update policy is shut down and removed, and location requests are
                // recalculated, all through one editor that is committed below.
                if (PolicyStore.isPolicyActive(context, "update", editor)) {
                    Policy policy = PolicyFactory.getPolicy(context, "update");
                    if (policy != null) {
                        String logMessage = "Airplane mode ON. Shutting down UpdateOnce policy";
                        Logger.info("UpdateDispatch", logMessage);
                        DebugLog.log("UpdateDispatch", logMessage);
                        policy.shutdown(context);
                        PolicyStore.removePolicy(context, "update", editor);
                        LocationDispatch.updateLocationRequests(context, editor);
                    }
                }
                editor.commit(context);

                // A network-available job is then scheduled on API 26 and up, whether or not a
                // policy was removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Wait to get a network connectivity
                    LocationJobService.scheduleNetworkAvailableJob(context);
                }
            }
        }
    }

    /**
     * Builds a line like Network info: |MOBILE=false|WIFI=true| from mobile, Wi-Fi, Bluetooth and
     * Ethernet entries only; other types are left out.
     */
    private void logNetworkInfo(NetworkInfo[] info) {
        StringBuilder sb = new StringBuilder();
        sb.append("Network info: ");
        sb.append('|');
        for (NetworkInfo networkInfo : info) {
            String type = networkInfo.getTypeName();
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_ETHERNET:
                    sb.append(type).append('=').append(networkInfo.isConnected()).append('|');
                    break;
            }
        }
        String message = sb.toString();
        Logger.info("UpdateDispatch", message);
        DebugLog.logDebug("UpdateDispatch", message);
    }

    /**
     * Suffix appended to the package name for the broadcast that onReceive handles as an automatic
     * update.
     */
    private static final String UPDATE_BROADCAST_ACTION = ".update.SEND_UPDATE";

    /** Applies jitter of [-30s, +30s] to the expectedUpdateInterval. */
    static long jitterInterval(long expectedUpdateInterval) {
        final long JITTER_OFFSET = 30L * 1000L;
        final long JITTER_RANGE = 60L * 1000L;
        // nextInt(60,001) gives 0 to 60,000 inclusive, so 900,000 ms becomes a value from 870,000
        // to 930,000 ms. A fresh Random is made on each call.
        return expectedUpdateInterval - JITTER_OFFSET + new Random().nextInt((int) JITTER_RANGE + 1);
    }

    /**
     * This sets up an exact alarm every FREQENCY to grab location and send it to the server.
     */
    @SuppressLint("InlinedApi")
    static void scheduleUpdate(Context context, String lmode) {
        // Refreshes feature flags first, so the frequency and jitter flag read next are current.
        // The chosen interval, possibly jittered, is stored so that resetUpdateTimer and the
        // overdue check use the same value.
        Features.update(context, false);
        long freq = Features.getLocationUpdateFreq(context);
        if (Features.isEnabledForAnyCircle(context, "addLocationTimerJitter")) {
            freq = jitterInterval(freq);
        }
        PolicyStore.putLong(context, "update_freqency", freq, null);
        DebugLog.log("UpdateDispatch", "FRESHNESS Location Update. Interval = " + freq + "ms.");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Call Update Once now
        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360 - Update");
        // The timed wake lock releases itself after 2.5 s and keeps the device awake long enough
        // to deliver the broadcast below.
        wl.acquire(2500L);

        final String pkg = context.getPackageName();
        // START_ONE_UPDATE is restricted to this package and carries the mode only when one is
        // given.
        Intent intent = new Intent(pkg + ".location.START_ONE_UPDATE");
        if (!TextUtils.isEmpty(lmode)) {
            intent.putExtra("EXTRA_LMODE", lmode);
        }
        intent.setPackage(pkg);
        context.sendBroadcast(intent);

        BatteryTrackingService.maybeSendMetrics(context);

        // Save the last time we requested an update
        PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
        // Recorded in wall-clock time; the overdue check and resetUpdateTimer measure elapsed time
        // from it.
        PolicyStore.putLong(context, "update_last_time", System.currentTimeMillis(), editor);
        editor.commit(context);

        // Set up timer for the next update
        PendingIntent pi = buildUpdateTimerIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        // Here we are cancelling any previously pending update and intents
        am.cancel(pi);

        // The alarm uses elapsed realtime, so wall-clock changes do not move it. On API 23 and up
        // the alarm is one-shot: each firing sends SEND_UPDATE_TIMER back to onReceive, which
        // calls this method again to arm the next one. Older versions get a repeating inexact
        // alarm instead.
        long repeatTime = SystemClock.elapsedRealtime() + freq;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.info("UpdateDispatch", "Setting up exact IDLE alarm...");
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, repeatTime, pi);
        } else {
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, repeatTime, freq, pi);
        }

    }

    public static void stopUpdates(Context context) {
        Logger.debug("UpdateDispatch", "Stop updates");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no timer PendingIntent exists, which makes the call a
        // no-op.
        PendingIntent pi = buildUpdateTimerIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Resets the timer to fire after the remainder of the current update interval, so the
     * previous frequency is kept between connectivity events.
     */
    private void resetUpdateTimer(Context context) {
        Logger.debug("UpdateDispatch", "Reset updates");
        PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
        final long now = System.currentTimeMillis();
        // A missing last time defaults to now, so elapsed is 0 and the full interval is used.
        long timeElapsed = now - PolicyStore.getLong(context, "update_last_time", now, editor);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long freq = PolicyStore.getLong(context, "update_freqency", 900000L, editor);
        editor.commit(context);

        // If the time elapsed is negative, we want to just use the update frequency as the next alarm interval
        // so we put a safeguard to keep the interval to a minimum value of 0.
        long nextAlarmInMillis = Math.min(Math.max(0, freq - timeElapsed), freq);

        // With freq at 900,000 ms, 300,000 ms elapsed gives 600,000 ms. 1,000,000 ms elapsed
        // clamps to 0 and fires at once. -50,000 ms elapsed gives 950,000 ms, which is capped back
        // to 900,000 ms.
        long repeatTime = SystemClock.elapsedRealtime() + nextAlarmInMillis;
        PendingIntent pi = buildUpdateTimerIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling before rearming replaces the pending timer rather than adding a second one.
        am.cancel(pi);
        DebugLog.logDebug("UpdateDispatch", "Resetting timer to expire in " + nextAlarmInMillis + "ms");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.info("UpdateDispatch", "Resetting updates. Setting up exact IDLE alarm...");
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, repeatTime, pi);
        } else {
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, repeatTime, freq, pi);
        }
    }

    /**
     * Builds an intent to execute when the send location alarm fires
     */
    private static PendingIntent buildUpdateTimerIntent(Context context, int flags) {
        // Every call uses the same action, package and request code 0, so all callers address the
        // single timer PendingIntent. flags decide whether a missing one is created or null is
        // returned.
        final String pkg = context.getPackageName();
        Intent intent = new Intent(pkg + ".update.SEND_UPDATE_TIMER");
        intent.setPackage(pkg);
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    public static void sendUpdateBroadcast(Context context) {
        // Sends an update broadcast with no mode, which onReceive handles as an automatic update
        // and schedules with lmode null.
        final String pkg = context.getPackageName();
        Intent intent = new Intent(pkg + UPDATE_BROADCAST_ACTION);
        intent.setPackage(pkg);
        context.sendBroadcast(intent);
    }

    public static void sendUpdateBroadcastWithMode(Context context, String lmode) {
        // Same as sendUpdateBroadcast but carries the mode; a mode of push also starts the wakeup
        // latency timing in onReceive.
        final String pkg = context.getPackageName();
        Intent intent = new Intent(pkg + UPDATE_BROADCAST_ACTION);
        intent.putExtra("EXTRA_LMODE", lmode);
        intent.setPackage(pkg);
        context.sendBroadcast(intent);
    }

    @SuppressLint("NewApi")
    private void scheduleJobsIfNeeded(Context context) {
        // Only API 26 and up schedule these jobs; older versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // A power-connected job is needed only while unplugged. A network-available job is needed
        // only while airplane mode is on, read from the global setting with 0 meaning off.
        if (!BatteryUtils.isPowerConnected(context)) {
            LocationJobService.schedulePowerConnectedJob(context);
        }
        int airplaneMode = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        if (airplaneMode != 0) {
            LocationJobService.scheduleNetworkAvailableJob(context);
        }
    }

}
