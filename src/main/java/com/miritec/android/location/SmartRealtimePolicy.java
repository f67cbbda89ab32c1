/*
 * Keeps sending precise locations while the stored timeout lasts. The movement check and the
 * response-sent flag live in the policy store, so the policy itself holds no state. Locations come
 * every 3 to 5 seconds from network and GPS. A saved one is sent only when the flag shows the
 * previous send was answered.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;

/**
 * Real-time location asked for by a circle member: precise locations sent one after the other
 * ("srt", each once the server answered the one before) until the stored timeout. It ends
 * early when no movement shows within its first minute.
 */
class SmartRealtimePolicy extends Policy {
    private static final String KEY_START = "SMART-REALTIME-START";
    private static final String KEY_TIMEOUT = "SMART-REALTIME-TIMEOUT";
    private static final String KEY_MOVEMENT_VERIFIED = "SMART-REALTIME-MOVEMENT-VERIFIED";
    private static final String KEY_RESPONSE_SENT = "SMART-REALTIME-RESPONSE_SENT";
    /**
     * One minute, in milliseconds, for movement to show.
     */
    private static final long VERIFY_TIME = 60000L;
    /**
     * Speed at or above this marks the movement as verified.
     */
    private static final float MOVING_SPEED = 1f; // m/s

    @Override
    public void start(Context context, String lMode) {
        // The first location goes out without waiting for an answer.
        PolicyStore.putBoolean(context, KEY_RESPONSE_SENT, true, null);
    }

    @Override
    public boolean onLocation(Context context, Location location, boolean saved) {
        long now = System.currentTimeMillis();
        // With no stored timeout the default of 0 is already past, so the policy ends on its first
        // location.
        if (now > PolicyStore.getLong(context, KEY_TIMEOUT, 0L, null)) {
            return false;
        }
        // Once set, the verified flag stays true, so a later slow location does not end the
        // policy.
        if (location.hasSpeed() && location.getSpeed() >= MOVING_SPEED) {
            PolicyStore.putBoolean(context, KEY_MOVEMENT_VERIFIED, true, null);
        } else if (!PolicyStore.getBoolean(context, KEY_MOVEMENT_VERIFIED, false, null)
                && now - PolicyStore.getLong(context, KEY_START, now, null) > VERIFY_TIME) {
            // With no stored start the default is now, so the elapsed time is 0 and this check
            // never ends the policy. For example, a start stored 61 s ago with no fast location
            // ends it.
            return false;
        }
        // The flag defaults to true. Clearing it before sending holds back further saved locations
        // until something sets the flag true again.
        if (saved && PolicyStore.getBoolean(context, KEY_RESPONSE_SENT, true, null)) {
            PolicyStore.putBoolean(context, KEY_RESPONSE_SENT, false, null);
            LocationDispatch.sendLocation(context, "srt", null);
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

    /** Until the timeout. */
    @Override
    public long getExpirationDuration(Context context) {
        // Clamped at 0 once the timeout has passed.
        return Math.max(0L, PolicyStore.getLong(context, KEY_TIMEOUT, 0L, null) - System.currentTimeMillis());
    }

    @Override
    public long getInterval(Context context) {
        // Asks for a location every 5 seconds, or every 3 seconds at the fastest.
        return 5000L;
    }

    @Override
    public long getFastestInterval(Context context) {
        return 3000L;
    }
}
