/*
 * Foreground policy: both providers, a 10 s interval, 5 s at fastest, and requests expiring after
 * 30 minutes. It keeps the default onLocation, so it never finishes itself.
 */
package com.miritec.android.location;

import android.content.Context;

/**
 * Active while the app is in the foreground: frequent precise locations for the map. They reach
 * the server in the location headers of the app's requests.
 */
class ForegroundPolicy extends Policy {

    @Override
    public boolean needsNetworkLocation(Context context, PolicyStore.PolicyEditor editor) {
        return true;
    }

    @Override
    public boolean needsGpsLocation(Context context, PolicyStore.PolicyEditor editor) {
        return true;
    }

    @Override
    public long getExpirationDuration(Context context) {
        // Thirty minutes in ms, i.e. 1,800,000.
        return 30 * 60 * 1000L;
    }

    @Override
    public long getInterval(Context context) {
        return 10000L;
    }

    @Override
    public long getFastestInterval(Context context) {
        return 5000L;
    }
}
