/*
 * Schedules a one-shot elapsed-time alarm that fires the same broadcast each time. Because set
 * fires only once, the chain continues only if restart is called again after each wakeup. A
 * restart while the SDK is not set up cancels the pending alarm instead.
 */
package com.gallevo.sdk.g;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.receiver.WakeupReceiver;
import com.gallevo.sdk.utilities.Logger;

/**
 * Keeps waking the SDK's service while the SDK is set up: each restart sets the next wakeup
 * (a broadcast to WakeupReceiver) one interval ahead; once the SDK is torn down the wakeups stop.
 */
public class ServiceRestarter {
    /**
     * Fifteen minutes: 15 * 60 * 1000 = 900,000 ms.
     */
    public static final long WAKEUP_INTERVAL = 15 * 60 * 1000L;

    private static ServiceRestarter instance;
    private final PendingIntent wakeup;

    private ServiceRestarter(Context context) {
        // One PendingIntent is built once with request code 0 and FLAG_UPDATE_CURRENT, so each set
        // replaces the earlier alarm and cancel matches the same one.
        wakeup = PendingIntent.getBroadcast(context, 0, new Intent(context, WakeupReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static synchronized ServiceRestarter getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceRestarter(context.getApplicationContext());
        }
        return instance;
    }

    public void restart(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Gallevo.isSDKSetup()) {
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. For example, at 1,000,000 ms elapsed the next wakeup is due at 1,900,000 ms.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + WAKEUP_INTERVAL, wakeup);
        } else {
            Logger.debug("SDK not set up, no more wakeups");
            alarmManager.cancel(wakeup);
        }
    }
}
