/*
 * Policy for drives: it asks for network and GPS fixes every 10 s (5 s at fastest) for up to an
 * hour. It throttles sends to the server with a last-sent time kept in PolicyStore.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;

/**
 * Active while a drive is: precise locations, one sent to the server each minute ("drive").
 */
class DriverPolicy extends Policy {
    private static final String KEY_LAST_SENT = "DRIVER-LAST-SENT";
    private static final long SEND_INTERVAL = 60000L;

    @Override
    public boolean onLocation(Context context, Location location, boolean saved) {
        long now = System.currentTimeMillis();
        // Only saved fixes count; e.g. last sent at 0 and now 59000 waits, while 60000 sends. The
        // time is stored before sending, so the next send waits a minute whatever this one does.
        if (saved && now - PolicyStore.getLong(context, KEY_LAST_SENT, 0L, null) >= SEND_INTERVAL) {
            PolicyStore.putLong(context, KEY_LAST_SENT, now, null);
            LocationDispatch.sendLocation(context, "drive", null);
        }
        return true;
    }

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
        return 60 * 60 * 1000L;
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
