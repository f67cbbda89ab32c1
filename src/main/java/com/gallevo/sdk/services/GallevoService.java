/*
 * Checks on every start whether the SDK is set up, and either keeps running as a sticky service or
 * stops for the start it was given.
 */
package com.gallevo.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.utilities.Logger;

/**
 * The SDK's service, which keeps the process (and so drive detection) alive while the SDK is set
 * up: Android restarts it after it is killed. With the SDK torn down it stops at once. The
 * "calledFrom" extra says who started it (3: the wakeup receiver).
 */
public class GallevoService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, and a missing extra reads as 0.
        int calledFrom = intent != null ? intent.getIntExtra("calledFrom", 0) : 0;
        if (!Gallevo.isSDKSetup()) {
            Logger.debug("SDK not set up, service stops (calledFrom %d)", calledFrom);
            // stopSelf(startId) stops the service only if no newer start has arrived since, so a
            // later start is not cut short.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Logger.debug("Service running (calledFrom %d)", calledFrom);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
