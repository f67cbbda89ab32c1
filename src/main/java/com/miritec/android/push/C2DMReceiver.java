/*
 * Registers the device for C2DM push messages and keeps that registration refreshed with a
 * repeating alarm. register sends the REGISTER service intent with the sender id from resources.
 * It then sets a fifteen-minute alarm whose package-specific REGISTER_DEVICE broadcast comes back
 * to onReceive, which registers again. When the REGISTRATION result arrives, the id goes to
 * UserService.updateGcmId, and a result without an error resets the alarm to half-day intervals.
 * unregister cancels the alarm and sends UNREGISTER.
 */
package com.miritec.android.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.belroria.android.c.R;
import com.miritec.android.core.services.UserService;
import com.miritec.android.shared.utils.Logger;

public class C2DMReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        register(context, false);
    }

    /**
     * With clear set, UserService.updateGcmId is given null before the new request is sent.
     */
    public static void register(Context context, boolean clear) {
        if (clear)
            UserService.updateGcmId(context, null);
        try {
            final Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // The app extra is a PendingIntent that identifies the calling package to the
            // registration service.
            regIntent.putExtra("app",
                    PendingIntent.getBroadcast(context, 0, new Intent(), 0)); // boilerplate
            regIntent.putExtra("sender", context.getString(R.string.gcm_id));
            context.startService(regIntent);
        } catch (Exception e) {
            Logger.error("C2DMReceiver", "Could not set up GCM", e);
            // The stored id is cleared on failure, but the alarm below is still set, so the next
            // tick tries again.
            UserService.updateGcmId(context, null);
        }
        scheduleRegistration(context, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
    }

    private static void scheduleRegistration(Context context, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, C2DMReceiver.class);
        // unregister rebuilds the same component, action and request code 0, so its PendingIntent
        // matches this one and cancel finds the alarm. Scheduling again with an equal
        // PendingIntent replaces the earlier alarm instead of adding a second one.
        i.setAction(context.getPackageName() + ".push.REGISTER_DEVICE");
        // The first run comes delay after now on the elapsed clock, then roughly every delay, and
        // it can wake the device. For example, a 15-minute delay gives runs near 15, 30 and 45
        // minutes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                delay, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void unregister(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, C2DMReceiver.class);
        i.setAction(context.getPackageName() + ".push.REGISTER_DEVICE");
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
        final Intent regIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0)); // boilerplate
        context.startService(regIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("C2DMReceiver", "Action: " + intent.getAction());

        // The match is by suffix, so the package-name prefix set in scheduleRegistration need not
        // be rebuilt here.
        if (intent.getAction().endsWith(".push.REGISTER_DEVICE")) {
            //This is called back on the alarm
            register(context);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            // this is called with the result of a registration request
            String gcmid = intent.getStringExtra("registration_id");
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_REG");
            // The timed lock releases itself after 2500 ms, which keeps the CPU running while the
            // id is stored.
            wl.acquire(2500);

            // This runs before the error check, so a failed result passes whatever registration_id
            // holds, null when the extra is absent.
            UserService.updateGcmId(context, gcmid);
            if (intent.getStringExtra("error") == null) {
                Logger.info("C2DMReceiver", "GCM registered");
                // On error nothing is rescheduled, and the alarm already set is left as it is.
                scheduleRegistration(context, AlarmManager.INTERVAL_HALF_DAY);
            } else {
                Logger.error("C2DMReceiver", "GCM ERROR:" + intent.getStringExtra("error"));
            }
        }
    }
}
