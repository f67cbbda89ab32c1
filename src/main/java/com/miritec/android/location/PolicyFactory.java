/*
 * Maps each policy name to one policy object, built once when the class loads, so every lookup by
 * that name returns the same instance.
 */
package com.miritec.android.location;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The location policies by name; null for an unknown name.
 */
public final class PolicyFactory {
    /**
     * Holds one shared instance per name. Any state a policy object keeps in its fields is
     * therefore shared by all callers that look it up.
     */
    private static final Map<String, Policy> POLICIES = new HashMap<>();

    static {
        POLICIES.put("foreground", new ForegroundPolicy());
        POLICIES.put(LocationDispatch.UPDATE_TAG, new UpdateOncePolicy());
        POLICIES.put(MovementPolicy.NAME, new MovementPolicy());
        POLICIES.put("geofence", new GeofencePolicy());
        POLICIES.put("smart-realtime", new SmartRealtimePolicy());
        POLICIES.put("driver-policy", new DriverPolicy());
    }

    private PolicyFactory() {
    }

    public static Policy getPolicy(Context context, String name) {
        return POLICIES.get(name);
    }
}
