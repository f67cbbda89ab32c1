/*
 * KEY_WAITING gates signs of movement: the first one sets it, schedules the alarm and broadcasts
 * one update request, and the alarm's forceReset clears it.
 */
package com.miritec.android.location;

import android.content.Context;

import com.miritec.android.shared.IntentFactory;

/**
 * Always on while logged in: a new serving cell or Wi-Fi access point means the device may have
 * moved, so one location update is asked for. Further signs of movement are ignored until the
 * policy's alarm fires.
 */
class MovementPolicy extends Policy {
    static final String NAME = "movement";
    private static final String KEY_WAITING = "MOVEMENT-WAITING";
    private static final long QUIET_TIME = 5 * 60 * 1000L;

    void onMovement(Context context) {
        if (!PolicyStore.getBoolean(context, KEY_WAITING, false, null)) {
            PolicyStore.putBoolean(context, KEY_WAITING, true, null);
            // Five-minute alarm; when it fires, forceReset reopens the gate.
            LocationDispatch.scheduleAlarm(context, NAME, QUIET_TIME);
            context.sendBroadcast(IntentFactory.create(context, ".location.START_ONE_UPDATE"));
        }
    }

    @Override
    public void forceReset(Context context) {
        PolicyStore.putBoolean(context, KEY_WAITING, false, null);
    }

    @Override
    public void stop(Context context) {
        LocationDispatch.cancelAlarm(context, NAME);
        // Cancels the alarm and clears the flag, so a restarted policy reacts to the next movement
        // at once.
        PolicyStore.putBoolean(context, KEY_WAITING, false, null);
    }
}
