/*
 * Starts by storing its start time and mode and setting an alarm for 75 seconds. The first saved
 * location with an accuracy of 50 m or better is sent and ends the policy. If none comes,
 * forceReset runs on the alarm and sends whatever was saved last.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;

/**
 * Gets one good location, sends it to the server with the mode it was started with ("int", the
 * periodic update, when none) and ends. If no good location comes in time, the policy's alarm
 * sends the best one saved.
 */
class UpdateOncePolicy extends Policy {
    /**
     * Package-visible so PolicyTimeoutChecker can read the same start time.
     */
    static final String KEY_START = "UPDATE-START";
    private static final String KEY_LMODE = "UPDATE-LMODE";
    /**
     * 75 seconds, well inside PolicyTimeoutChecker's five-minute limit.
     */
    private static final long TIMEOUT = 75000L;
    /**
     * An accuracy radius of at most 50 m counts as good.
     */
    private static final float GOOD_ACCURACY = 50f;

    @Override
    public void start(Context context, String lMode) {
        PolicyStore.putLong(context, KEY_START, System.currentTimeMillis(), null);
        PolicyStore.putString(context, KEY_LMODE, lMode == null ? "int" : lMode, null);
        LocationDispatch.scheduleAlarm(context, LocationDispatch.UPDATE_TAG, TIMEOUT);
    }

    @Override
    public void stop(Context context) {
        LocationDispatch.cancelAlarm(context, LocationDispatch.UPDATE_TAG);
    }

    @Override
    public boolean onLocation(Context context, Location location, boolean saved) {
        // For example, an accuracy of 30 m sends and returns false. An accuracy of 80 m, or an
        // unsaved location, returns true and keeps waiting.
        if (saved && location.getAccuracy() <= GOOD_ACCURACY) {
            send(context);
            return false;
        }
        return true;
    }

    /** The timeout: the best saved location is sent and the policy ends. */
    @Override
    public void forceReset(Context context) {
        // Acts only while the policy is still on the active list, so an alarm after the policy
        // already sent does nothing.
        if (PolicyStore.isPolicyActive(context, LocationDispatch.UPDATE_TAG, null)) {
            send(context);
            finish(context, LocationDispatch.UPDATE_TAG);
        }
    }

    private void send(Context context) {
        // Reads the mode stored at start, falling back to "int" when none is stored.
        LocationDispatch.sendLocation(context, PolicyStore.getString(context, KEY_LMODE, "int", null), null);
    }

    @Override
    public boolean needsNetworkLocation(Context context, PolicyStore.PolicyEditor editor) {
        return true;
    }

    /** GPS only while the battery is not low. */
    @Override
    public boolean needsGpsLocation(Context context, PolicyStore.PolicyEditor editor) {
        // GPS is used only at a battery level of 10 or more.
        return LocationDispatch.getBatteryLevel(context) >= 10;
    }

    @Override
    public long getExpirationDuration(Context context) {
        return TIMEOUT;
    }
}
