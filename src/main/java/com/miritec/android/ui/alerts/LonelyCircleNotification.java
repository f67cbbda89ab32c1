/*
 * Decides, whenever a broadcast arrives, whether to post a notification saying the user's circle
 * has no one else in it. onReceive first drops package-replaced broadcasts for other packages and
 * circle-update broadcasts that leave the lonely state unchanged. It then clears any shown
 * notification and pending alarm before re-checking the preference, sign-in and circle membership.
 * A lonely user whose first circle is over a day old is notified at once; otherwise an alarm
 * re-delivers a broadcast to this receiver when the day is up. Default shared preferences hold the
 * enabled switch, the last lonely state and whether the next notification may play sound.
 */
package com.miritec.android.ui.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.managers.NotificationHelper;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.ui.account.ActiveCircleFragment;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.base.MainFragmentActivity;

public class LonelyCircleNotification extends BroadcastReceiver {

    /**
     * Defaults to true, so the notification stays on until disableNotification writes false.
     */
    public static boolean isNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_lonely_notification_enabled", true);
    }

    /**
     * Clears the visible notification and the pending alarm before turning the flag off, so
     * nothing already queued fires after opting out; commit writes synchronously.
     */
    public static void disableNotification(Context context) {
        cancelNotification(context);
        cancelAlarm(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_lonely_notification_enabled", false).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        CircleManager circlesManager = CircleManager.getInstance(context);

        // The alarm intent from createAlarmIntent has no action or data, so alarm deliveries skip
        // this block and go straight to the cancel-and-recheck steps below.
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(data)) {
            // The data is a package URI, and a substring match on this app's package name decides
            // whether the replaced package was this one.
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED) && !data.contains(context.getPackageName())) {
                // Some other package was replaced, not this one.
                return;
            }

            // Circle updates only count when they flip the lonely state: stored false and now true
            // stores true and continues, while stored true and still true returns and leaves any
            // existing notification or alarm alone.
            if (action.endsWith(".CustomIntent.ACTION_CIRCLES_UPDATED") || action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATED")) {
                boolean isLonely = isLonely(circlesManager);
                if (isLonely == wasUserLonely(context)) {
                    // no change
                    return;
                }

                setWasUserLonely(context, isLonely);
            }
        }

        // cancel previous notification if any
        cancelNotification(context);
        // Clearing first keeps at most one notification and one alarm alive, and every early
        // return below leaves neither.
        cancelAlarm(context);

        if (!isNotificationEnabled(context)) {
            return;
        }

        if (!User.isAuthenticated(context)) {
            return;
        }

        if (!circlesManager.hasCircles()) {
            return;
        }

        if (!isLonely(circlesManager)) {
            return;
        }

        // Lonely means each circle has exactly one member, and the first circle's creation time
        // sets the timing.
        Circle circle = circlesManager.getCircles().get(0);
        long now = System.currentTimeMillis();
        // getCreatedAt is multiplied by 1000 to compare with the millisecond clock. For a circle
        // created 10 hours ago, elapsed is 36,000,000 ms, which is under one day, so the alarm is
        // set for now + 86,400,000 − 36,000,000, which is 14 hours away and exactly 24 hours after
        // creation.
        long elapsed = now - (circle.getCreatedAt() * 1000L);
        if (elapsed > DateUtils.DAY_IN_MILLIS) {
            showLonelyNotification(context, circle);
        } else {
            scheduleAlarm(context, now + DateUtils.DAY_IN_MILLIS - elapsed);
        }
    }

    private void setWasUserLonely(Context context, boolean isLonely) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_was_user_lonely", isLonely).commit();
    }

    /**
     * True only when at least one circle exists and each has exactly one family member; any circle
     * with zero or two or more members gives false.
     */
    private boolean isLonely(CircleManager circlesManager) {
        if (circlesManager.hasCircles()) {
            for (Circle circle : circlesManager.getCircles()) {
                if (circle.getFamilyMembers().size() != 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean wasUserLonely(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_was_user_lonely", false);
    }

    /**
     * Defaults to true; showLonelyNotification writes false after the first audible post, so only
     * the first notification makes sound.
     */
    private boolean isSoundEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_show_lonely_notification_sound_enabled", true);
    }

    private void disableSound(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_show_lonely_notification_sound_enabled", false).commit();
    }

    private static void cancelNotification(Context context) {
        NotificationHelper.cancelNotification(context, "com.miritec.android.ui.alerts.LonelyCircleNotification", 1019);
    }

    private void showLonelyNotification(Context context, Circle circle) {
        Bundle args = ActiveCircleFragment.createArguments(circle.getId(), false, false, true);
        Life360Fragment.bundleActiveCircleChange(args, circle.getId());
        Intent call = MainFragmentActivity.createIntent(context, ActiveCircleFragment.class, args);
        // FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so a tap opens the
        // circle passed in this call.
        PendingIntent action = PendingIntent.getActivity(context, 0, call, PendingIntent.FLAG_CANCEL_CURRENT);
        String message = String.format(context.getString(R.string.circle_is_lonely), circle.getName());
        if (isSoundEnabled(context)) {
            NotificationHelper.showNotification(context, "com.miritec.android.ui.alerts.LonelyCircleNotification", 1019, action, message, true);
            disableSound(context);
        } else {
            NotificationHelper.showNotification(context, "com.miritec.android.ui.alerts.LonelyCircleNotification", 1019, action, message, 0, false, true);
        }
    }

    /**
     * RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device; set replaces any
     * alarm already held for an equal PendingIntent.
     */
    private void scheduleAlarm(Context context, long time) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createAlarmIntent(context);
        am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    private static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createAlarmIntent(context);
        am.cancel(pendingIntent);
    }

    /**
     * The same component intent and request code 0 are used every time, so scheduleAlarm and
     * cancelAlarm resolve to the same PendingIntent, which lets cancel remove an alarm set
     * earlier.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LonelyCircleNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
