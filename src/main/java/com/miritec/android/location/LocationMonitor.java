/*
 * Only logs the move to the background with the wall-clock time; it changes no policy itself.
 */
package com.miritec.android.location;

import com.miritec.android.shared.utils.DebugLog;

/**
 * Notes in the location log when the app goes to the background: from then on, locations come
 * only from the background policies.
 */
public final class LocationMonitor {

    private LocationMonitor() {
    }

    public static void onAppBackground() {
        DebugLog.logInfo("LocationMonitor", "App in background at " + System.currentTimeMillis());
    }
}
