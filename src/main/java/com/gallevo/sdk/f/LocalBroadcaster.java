/*
 * Keeps one process-wide wrapper around LocalBroadcastManager, built lazily on the first
 * getInstance call and shared after that.
 */
package com.gallevo.sdk.f;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the SDK's broadcasts within this process only.
 */
public class LocalBroadcaster {
    private static LocalBroadcaster instance;
    private final LocalBroadcastManager manager;

    private LocalBroadcaster(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the singleton never
            // keeps an Activity alive.
            instance = new LocalBroadcaster(context.getApplicationContext());
        }
        return instance;
    }

    public boolean sendBroadcast(Intent intent) {
        // Returns true when at least one registered receiver matched the intent.
        return manager.sendBroadcast(intent);
    }
}
