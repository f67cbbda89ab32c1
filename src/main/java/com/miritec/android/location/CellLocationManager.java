/*
 * Polls the serving cell every 5 minutes with a one-shot elapsed-realtime wakeup alarm that
 * re-arms itself on each firing. ensureCellAlarm arms it only when no matching PendingIntent
 * exists, and cancelCellAlarm removes both the alarm and the PendingIntent. When the alarm fires,
 * it re-arms and then, on API 23 and up, queues a JobScheduler job whose extras carry the check
 * action; on older versions it checks at once. The check asks PolicyStore whether the cell
 * location is new and calls LocationController.onCellLocationChanged when it is.
 */
package com.miritec.android.location;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.ScheduledJobService;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.Logger;

/**
 * Periodically checks the serving cell tower and notifies location policies when it changes.
 */
public class CellLocationManager extends BroadcastReceiver {

    public static void cancelCellAlarm(Context context) {
        cancelAlarm(context);
    }

    // interval at which to compare last cell reads to new ones
    private static final long CELL_INTERVAL = 5 * 60 * 1000; // every 5 mins
    private static final String ALARM_ACTION = ".location.CELL_ALARM_ACTION";

    public static void ensureCellAlarm(Context context) {
        scheduleIfNotPending(context);
    }

    /**
     * FLAG_NO_CREATE returns null unless an equal PendingIntent exists, so repeated calls never
     * push back an armed alarm. For example, an alarm set 3 minutes ago still fires 2 minutes
     * later.
     */
    private static void scheduleIfNotPending(Context context) {
        String pkgName = context.getPackageName();
        Intent intent = new Intent(pkgName + ALARM_ACTION);
        intent.setPackage(pkgName);
        PendingIntent pending =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pending == null) {
            scheduleAlarm(context);
        }
    }

    private static void scheduleAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pending = buildAlarmIntent(context);
        // Removing any alarm for this PendingIntent first leaves exactly one alarm armed.
        alarm.cancel(pending);

        long time = SystemClock.elapsedRealtime() + CELL_INTERVAL;
        // From API 23, setExactAndAllowWhileIdle fires on time even in idle mode; older versions
        // use plain set.
        if (Build.VERSION.SDK_INT >= 23) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pending);
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pending);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose(CellLocationManager.class.getSimpleName(), "action: " + intent.getAction());
        if (intent.getAction().endsWith(ALARM_ACTION)) {
            // Re-arming comes before the check so the 5-minute cycle continues even if the steps
            // below throw.
            scheduleAlarm(context);
            if (Build.VERSION.SDK_INT >= 23) {
                scheduleJob(context);
            } else {
                checkServingCell(context);
            }
        } else if (intent.getAction().endsWith(".location.CHECK_SERVING_CELL_CHANGE")) {
            checkServingCell(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob(Context context) {

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The fixed id 2 plus cancel means a still-pending job is replaced, so at most one is
        // queued.
        int id = 2;
        jobScheduler.cancel(id);
        // Schedule a job
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, ScheduledJobService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // The job runs within 60000 ms even if the network requirement is not met by then.
        builder.setOverrideDeadline(60000);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("action", ".location.CHECK_SERVING_CELL_CHANGE");
        builder.setExtras(bundle);
        jobScheduler.schedule(builder.build());
    }

    private void checkServingCell(Context context) {
        // Skip when location permission is missing or the user has logged out
        if (!ActivityTypes.canTrackLocation(context)) {
            String log = "Location permission is denied. or logged out";
            DebugLog.debug(CellLocationManager.class.getSimpleName(), log);
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(PolicyStore.isNewCellLocation(context, tm.getCellLocation(), null)) {
            String log = "New cell tower location detected. Notifying policies";
            DebugLog.info(CellLocationManager.class.getSimpleName(), log);
            LocationController.onCellLocationChanged(context);
        } else {
            String log = "No change in serving cell";
            DebugLog.debug(CellLocationManager.class.getSimpleName(), log);
        }
    }

    /**
     * Cancelling the PendingIntent itself makes the FLAG_NO_CREATE lookup in scheduleIfNotPending
     * return null again, so a later ensureCellAlarm re-arms.
     */
    private static void cancelAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = buildAlarmIntent(context);
        if (pending != null) {
            alarm.cancel(pending);
            pending.cancel();
        }
    }

    private static PendingIntent buildAlarmIntent(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(packageName + ALARM_ACTION);
        intent.setPackage(packageName);
        // Uses the same action, package and request code 0 as scheduleIfNotPending, so both refer
        // to one PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
