/*
 * Reports an update policy that is still marked active more than five minutes after the start time
 * it stored.
 */
package com.miritec.android.location;

import android.content.Context;

/**
 * Tells when the update policy has stayed active longer than it can: its alarm should have
 * ended it within a few minutes of its start.
 */
public final class PolicyTimeoutChecker {
    /**
     * Five minutes in milliseconds.
     */
    private static final long MAX_TIME = 5 * 60 * 1000L;

    private PolicyTimeoutChecker() {
    }

    public static boolean hasExceededMaxTime(Context context, PolicyStore.PolicyEditor editor) {
        // A missing start time reads as 0. An active update policy with no start time therefore
        // always counts as over time.
        return PolicyStore.isPolicyActive(context, LocationDispatch.UPDATE_TAG, editor)
                && System.currentTimeMillis() - PolicyStore.getLong(context, UpdateOncePolicy.KEY_START, 0L, editor)
                > MAX_TIME;
    }
}
