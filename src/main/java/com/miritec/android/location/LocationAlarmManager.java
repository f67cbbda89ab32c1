/*
 * Schedules and receives wake-up alarms for two policies, "update" and "movement", each with its
 * own package-scoped broadcast action. scheduleAlarm and cancelAlarm build the PendingIntent the
 * same way, so a new schedule replaces the pending one and cancel removes it. onReceive maps the
 * action back to the policy name and hands it to LocationDispatch.resetPolicy.
 */
package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.miritec.android.shared.utils.Logger;

public class LocationAlarmManager extends BroadcastReceiver
{
    private final static String TAG = "LocationAlarmManager";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.verbose(TAG, "action: " + intent.getAction());

        String policyStr = null;
        // Matched by suffix only; any other action yields no policy and nothing happens.
        if (intent.getAction().endsWith(".location.ACTION_INT_POLICY_ALARM"))
        {
            policyStr = "update";
        }
        else if (intent.getAction().endsWith(".location.ACTION_MOVE_POLICY_ALARM"))
        {
            policyStr = "movement";
        }

        if (!TextUtils.isEmpty(policyStr))
        {
            LocationDispatch.resetPolicy(context, policyStr);
        }
    }

    /**
     * ms is an absolute elapsed-realtime trigger time, not a delay; from API 23 the alarm is exact
     * and fires in idle mode. An unknown policy schedules nothing.
     */
    public static void scheduleAlarm(Context context, long ms, String policy)
    {
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	PendingIntent alarmIntent = getAlarmIntent(context, policy);

    	if (alarmIntent != null)
    	{
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		{
    			Logger.debug(TAG, "Setting up exact IDLE alarm...");
    			alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, ms, alarmIntent);
    		}
    		else
    		{
    			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ms, alarmIntent);
    		}
    	}
    }

    public static void cancelAlarm(Context context, String policy)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmIntent(context, policy);

        if (alarmIntent != null)
        {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Policy must not be null; any value other than the two names gives null. The two policies
     * differ only by action, so they are separate PendingIntents despite sharing request code 0.
     */
    private static PendingIntent getAlarmIntent(Context context, String policy)
    {
        PendingIntent pendingIntent = null;
        String pkgName = context.getPackageName();
        Intent intent = null;

        if (policy.equals("update"))
        {
            intent = new Intent(pkgName + ".location.ACTION_INT_POLICY_ALARM");
        }
        else if (policy.equals("movement"))
        {
            intent = new Intent(pkgName + ".location.ACTION_MOVE_POLICY_ALARM");
        }

        if (intent != null)
        {
            intent.setPackage(pkgName);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }
}
