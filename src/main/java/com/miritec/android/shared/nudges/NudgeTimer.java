/*
 * Schedules the recurring nudge alarm. onReceive reacts to package replacement, boot, or an
 * auth-state broadcast for the initialized or unauthenticated states by calling setAlarm. setAlarm
 * works out a first delay from either the last trigger time or the account's creation time, then
 * hands NudgeService a daily alarm limited to certain hours. getMinInterval supplies the spacing
 * that BaseNudge.isActive checks against.
 */
package com.miritec.android.shared.nudges;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miritec.android.auth.AuthStateManager;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.utils360.AlarmBuilder;
import com.miritec.utils360.NudgeService;
import com.miritec.utils360.checks.Preconditions;

@Deprecated
public class NudgeTimer extends BroadcastReceiver {
    public static final int DEFAULT_BEGIN_HOUR = 8;
    public static final int DEFAULT_END_HOUR = 22;

    public static final String ACTION_RESET_NUDGE_TIMER = "LIFE60_RESET_NUDGE_TIMER";


    private static final long PRIVATE_FIRST_INTERVAL = 1000L * 60 * 60; //1hr
    private static final long PRIVATE_MIN_INTERVAL = 1000L * 60 * 60; //1hr

    private static final long PRIVATE_INTERVAL = 1000L * 60 * 60 * 24; //24hr

    private static final long PRIVATE_INTERVAL_DEBUG = 1000L * 30; //30s
    private static final long MIN_INTERVAL = 1000L * 60 * 55; //55 minutes
    private static final long MIN_INTERVAL_DEBUG = 1000L * 30; //30s

    /**
     * BaseNudge.isActive subtracts this from the last display time. Because the debug switch
     * returns false, the result is always 55 minutes.
     */
    public static long getMinInterval(Context context) {
        if (isDebugIntervalEnabled(context))
            return MIN_INTERVAL_DEBUG;
        else
            return MIN_INTERVAL;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // A null intent leaves action null, so nothing is scheduled, and any unlisted action is
        // ignored.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                    || action.equals(Intent.ACTION_BOOT_COMPLETED)
                    || AuthStateManager.isStateIntent(context, intent, AuthStateManager.INITIALIZED)
                    || AuthStateManager.isStateIntent(context, intent, AuthStateManager.UNAUTHENTICATED)) {
                setAlarm(context);
            } else if (action.endsWith(".Life360BaseApplication.ACTION_APP_TO_FOREGROUND")) {
                // nothing to do when the app comes to the foreground
            }
        }
    }

    /**
     * Sets the alarm and the repeat interval
     */
    private void setAlarm(Context context) {
        long interval = PRIVATE_INTERVAL;
        long lastClickedTime = NudgeService.getLastTriggerTime(context);
        long delay = PRIVATE_MIN_INTERVAL;
        // A value of -1 means no nudge has been triggered yet, so the first alarm is aligned to
        // the age of the active member's account instead.
        if (lastClickedTime == -1L) {
            CircleManager manager = CircleManager.getInstance(context);
            FamilyMember user = manager.getActiveMember();
            if (user != null) {
                // createdAt is scaled by 1000 so it can be compared with currentTimeMillis. For an
                // account 2h30m old, the age modulo 1h is 30m, so the delay is 30m and the alarm
                // lands on the account's next whole hour of age.
                long userCreationTime = user.createdAt * 1000L;
                // create the first nudge relative to user's account creation time
                delay = (PRIVATE_FIRST_INTERVAL - ((System.currentTimeMillis() - userCreationTime) % PRIVATE_FIRST_INTERVAL));
            } else {
                // Without an active member the delay stays at the one-hour default.
                Preconditions.reportFailure("Family data not initialized");
            }
        } else {
            // The next alarm comes 24h after the last trigger. A trigger 20h ago gives a 4h delay,
            // and one older than 24h clamps to 0 so the alarm fires at once.
            delay = Math.max(0, (lastClickedTime + PRIVATE_INTERVAL) - System.currentTimeMillis());
        }
        if (isDebugIntervalEnabled(context)) {
            delay = PRIVATE_INTERVAL_DEBUG;
        }
        // Both values fit in an int. The largest, 24h, is 86,400,000 ms.
        AlarmBuilder timer = new AlarmBuilder(context).setDelay((int) delay).setInterval((int) interval)
                .setHourRange(DEFAULT_BEGIN_HOUR, DEFAULT_END_HOUR);
        NudgeService.scheduleWithBuilder(context, timer);
    }


    /**
     * This always returns false, so the debug delay and debug minimum interval never apply.
     */
    private static boolean isDebugIntervalEnabled(Context context) {
        return false;
    }
}
