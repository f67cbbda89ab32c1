/*
 * Keeps the device's push registration id current. resetAndRegister checks Play services, runs
 * RegisterTask in the background when they are available and clears the stored id otherwise, then
 * arms a repeating alarm whose broadcast comes back to onReceive and registers again. RegisterTask
 * asks GoogleCloudMessaging for an id off the main thread, then on the main thread stores it
 * through UserService and re-arms the alarm at half a day. So retries run every fifteen minutes
 * until an id is found, then twice a day.
 */
package com.miritec.android.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.miritec.android.core.services.UserService;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Alarm period once an id has been stored.
     */
    private static final long REGISTER_INTERVAL_FOUND = AlarmManager.INTERVAL_HALF_DAY;
    /**
     * Retry period set on every resetAndRegister call.
     */
    private static final long REGISTER_INTERVAL_NOT_FOUND = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private static final String TAG = "GcmBroadcastReceiver";

    public static void resetAndRegister(Context context, boolean reset) {
        // Application context, so neither the task nor the alarm holds on to an activity.
        context = context.getApplicationContext();
        if (reset) {
            UserService.updateGcmId(context,null);
        }

        boolean available = isPlayServicesAvailable(context);
        if (available) {
            new RegisterTask(context).execute();
        } else {
            UserService.updateGcmId(context,null);
        }
        // Always arms the short retry; a later success replaces it because onRegistered uses the
        // same intent and request code 0.
        scheduleRegistrationAlarm(context, REGISTER_INTERVAL_NOT_FOUND);
    }

    public static void registerDevice(Context context) {
        resetAndRegister(context, false);
    }

    /**
     * Runs the task without the Play services check and without arming any alarm.
     */
    public static void startRegistrationTask(Context context) {
        context = context.getApplicationContext();
        new RegisterTask(context).execute();
    }

    private static void scheduleRegistrationAlarm(Context context, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        // Prefixed with the package name; onReceive matches only the suffix.
        intent.setAction(context.getPackageName() + ".push.REGISTER_DEVICE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Wakes the device; the first broadcast comes one interval from now, then repeats at about
        // that period.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    private static boolean isPlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "Action: " + intent.getAction());
        // A matching alarm broadcast runs a full registration, which also re-arms the
        // fifteen-minute retry.
        if (intent.getAction().endsWith(".push.REGISTER_DEVICE")) {
            registerDevice(context);
        }
    }

    private static class RegisterTask extends AsyncTask<Void, Void, String> {
        private final Context context;

        public RegisterTask(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Called from doInBackground; an IOException is reported and logged, and null is returned.
         */
        protected String registerGcm(Void... params) {
            String id = null;
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                // The sender id comes from a string resource.
                id = gcm.register(context.getString(R.string.gcm_id));
            } catch (IOException e) {
                Life360SilentException.report(e);
                Logger.error(TAG, "GCM ERROR:" + e.getLocalizedMessage());
            }
            return id;
        }

        protected void onRegistered(String id) {
            if (!TextUtils.isEmpty(id)) {
                Logger.info(TAG, "GCM gcmid=" + id);
                // Hold a short wake lock while the new id is handed to the user service.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "App_C2DM_REG");
                // The timeout releases the lock by itself after 2.5 seconds, so no release call
                // follows.
                wake_lock.acquire(2500L);
                UserService.updateGcmId(context,id);
                // Replaces the pending fifteen-minute retry with the half-day period.
                scheduleRegistrationAlarm(context, REGISTER_INTERVAL_FOUND);
            } else {
                // Clears the stored id and leaves any armed alarm unchanged.
                UserService.updateGcmId(context,null);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return registerGcm(params);
        }

        @Override
        protected void onPostExecute(String id) {
            // Runs on the main thread once the background registration returns.
            onRegistered(id);
        }
    }

}
