/*
 * Announces sign-in state changes by broadcast and lets receivers test an intent against a state
 * they expect. Sending and matching both resolve the action through IntentFactory, so the sender
 * and the matcher agree on the full action name.
 */
package com.miritec.android.auth;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.shared.IntentFactory;

/**
 * The sign-in state of the app. A change is broadcast to this package as
 * ".AuthStateManager.ACTION_STATE_CHANGED" with the new state in EXTRA_STATE.
 */
public final class AuthStateManager {
    /** Signed in and the user's data loaded. */
    public static final String INITIALIZED = "INITIALIZED";
    /** Signed out. */
    public static final String UNAUTHENTICATED = "UNAUTHENTICATED";

    /**
     * Only a suffix; the full action is built through IntentFactory both when sending and when
     * matching.
     */
    static final String ACTION_STATE_CHANGED = ".AuthStateManager.ACTION_STATE_CHANGED";
    static final String EXTRA_STATE = "EXTRA_STATE";

    private AuthStateManager() {
    }

    public static void setState(Context context, String state) {
        Intent intent = IntentFactory.create(context, ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state);
        context.sendBroadcast(intent);
    }

    /** Whether the intent is the broadcast of a change to this state. */
    public static boolean isStateIntent(Context context, Intent intent, String state) {
        // Rejects a null intent, another action, or another state; state must not be null, because
        // equals is called on it.
        return intent != null && IntentFactory.getPackagedAction(context, ACTION_STATE_CHANGED).equals(intent.getAction())
                && state.equals(intent.getStringExtra(EXTRA_STATE));
    }

    /** In a state, only the broadcast of the change to it may be handled. */
    public static boolean isIntentAllowed(Context context, Intent intent, String state) {
        return isStateIntent(context, intent, state);
    }
}
