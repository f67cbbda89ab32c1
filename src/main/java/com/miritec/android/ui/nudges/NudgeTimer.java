/*
 * Receiver that schedules the recurring nudge alarm through NudgeService after boot, after an app
 * update, or on the app lifecycle's initialized and unauthenticated events. setAlarm takes the
 * first delay from the last recorded trigger, or, before any trigger, from the current member's
 * sign-up time. It then asks for a 24-hour repeat limited to hours read from SwrveConfig.
 */
package com.miritec.android.ui.nudges;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miritec.android.lifecycle.AppLifecycle;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.utils360.AlarmBuilder;
import com.miritec.utils360.NudgeService;

public class NudgeTimer extends BroadcastReceiver
{
    public static final int DEFAULT_BEGIN_HOUR = 8; // 8am
    public static final int DEFAULT_END_HOUR = 22; // 10pm

    private static final long MIN_INTERVAL_DEBUG = 30000L; // 30 sec.
    private static final long MIN_INTERVAL = 55 * 60 * 1000; // 55 min.

    private static final long PRIVATE_INTERVAL_DEBUG = 30000L; // 30 sec.
    private static final long PRIVATE_INTERVAL = 24 * 60 * 60 * 1000l; // 24 hours.
    private static final long PRIVATE_MIN_INTERVAL = 60 * 60 * 1000; // 60 min.
    /**
     * Also the modulus setAlarm uses to align the first alarm to a whole hour since sign-up.
     */
    private static final long PRIVATE_FIRST_INTERVAL = NudgeTimer.PRIVATE_MIN_INTERVAL;

    public static final String ACTION_RESET_NUDGE_TIMER = "LIFE60_RESET_NUDGE_TIMER";

    public static long getMinInterval(Context context)
    { 
        return NudgeTimer.MIN_INTERVAL;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent or an empty action schedules nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (!TextUtils.isEmpty(action))
        {
            if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                AppLifecycle.isLifecycleEvent(context, intent, AppLifecycle.INITIALIZED) ||
                AppLifecycle.isLifecycleEvent(context, intent, AppLifecycle.UNAUTHENTICATED))
            {
                setAlarm(context);
            }
            else if (action.endsWith(".Life360BaseApplication.ACTION_APP_TO_FOREGROUND"))
            {
            }
        }
    }

    private void setAlarm(Context context)
    {
        long interval = NudgeTimer.PRIVATE_FIRST_INTERVAL;
        long lastTrigger = NudgeService.getLastTriggerTime(context);
        // -1 means no trigger is recorded yet. Otherwise the delay is what remains of 24 hours
        // since that trigger: 20 hours ago gives 4 hours, and 30 hours ago gives 0 rather than a
        // negative value.
        if (lastTrigger == -1)
        {
            FamilyMember me = CircleDataManager.getInstance(context).getCurrentMember();
            // With no current member the delay stays at one hour.
            if (me != null)
            {
                long msSinceSignup = System.currentTimeMillis() - me.createdAt * 1000l;
                // Example: a sign-up 150 minutes ago gives 150 mod 60 = 30, so the delay is 30
                // minutes and the alarm lands 180 minutes after sign-up.
                interval = NudgeTimer.PRIVATE_FIRST_INTERVAL - msSinceSignup % NudgeTimer.PRIVATE_FIRST_INTERVAL;
            }
        }
        else
            interval = Math.max(0, lastTrigger + NudgeTimer.PRIVATE_INTERVAL - System.currentTimeMillis());

        int beginHour = SwrveConfig.getInt(SwrveConfig.SwrveKey.NudgesBeginHour);
        int endHour = SwrveConfig.getInt(SwrveConfig.SwrveKey.NudgesEndHour);

        // The 24-hour interval is 86,400,000 ms, which fits the int cast.
        AlarmBuilder builder = new AlarmBuilder(context)
                .setDelay((int) interval)
                .setInterval((int) NudgeTimer.PRIVATE_INTERVAL)
                .setHourRange(beginHour, endHour);

        NudgeService.scheduleAlarm(context, builder);
    }
}
