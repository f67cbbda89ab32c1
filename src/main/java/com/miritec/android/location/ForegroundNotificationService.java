/*
 * A started service with a bounded lifetime. On creation it reports the start to ActivityTypes
 * and, depending on the feature flags, registers a receiver for app-to-foreground and/or
 * drive-active broadcasts, either of which stops it. Each start command restarts a delayed stop of
 * timeout plus 1 s, with a default timeout of 75000 ms. onDestroy reports the stop and unregisters
 * the receiver.
 */
package com.miritec.android.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.utils.Logger;

/**
 * Service that stops itself after a timeout, or, depending on the enabled features,
 * when the app comes to the foreground or a drive becomes active.
 *
 */
public class ForegroundNotificationService extends Service {

    private BroadcastReceiver stopReceiver;
    /**
     * A Handler built without a Looper uses the creating thread's looper. Any message it handles
     * stops the service.
     */
    private Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug("ForegroundNotificationService", "starting..");
        ActivityTypes.onForegroundServiceStart(this, false);

        boolean freq = Features.isEnabledForAnyCircle(this, "locationV2Foreground");
        boolean lpd = Features.isEnabledForAnyCircle(this, "locationV2Drive");
        // The receiver is created only when at least one flag is on, and its filter holds just the
        // actions for the enabled flags.
        if (lpd || freq) {
            stopReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopSelf();
                }
            };
            IntentFilter filter = new IntentFilter();
            String pkg = getPackageName();
            if (freq) {
                filter.addAction(pkg + ".Life360BaseApplication.ACTION_APP_TO_FOREGROUND");
            }
            if (lpd) {
                filter.addAction(pkg + ".SharedIntents.ACTION_DRIVE_ACTIVE");
            }
            registerReceiver(stopReceiver, filter);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        long timeout = 75000;
        if (intent != null && intent.hasExtra("timeout")) {
            timeout = intent.getLongExtra("timeout", 75000);
        }
        // Dropping a pending stop before posting a new one restarts the countdown. For example, a
        // start without the extra stops the service after 76000 ms, and a second start 30 s later
        // moves the stop to 76 s after that one.
        stopHandler.removeMessages(1);
        stopHandler.sendEmptyMessageDelayed(1, timeout + 1000); // 1 sec extra
        // START_NOT_STICKY: the service is not recreated if its process is killed.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        Logger.debug("ForegroundNotificationService", "stopping..");
        ActivityTypes.onForegroundServiceStop(this, false);
        // stopReceiver is null when neither flag was enabled in onCreate, so unregister runs only
        // after a registration.
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
        }
        super.onDestroy();
    }
}
