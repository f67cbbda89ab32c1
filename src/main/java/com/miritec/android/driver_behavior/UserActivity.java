/*
 * Maps each member activity to the text it is stored and sent as; UNKNOWN is the only value, sent
 * as "unknown".
 */
package com.miritec.android.driver_behavior;

/**
 * What a member was doing at a location, with the text it is stored and sent as.
 */
public enum UserActivity {
    UNKNOWN("unknown");

    private final String activity;

    UserActivity(String activity) {
        this.activity = activity;
    }

    public String getActivity() {
        return activity;
    }
}
