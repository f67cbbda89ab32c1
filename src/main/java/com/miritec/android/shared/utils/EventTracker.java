/*
 * Forwards named events to Analytics. Every variant passes the event name and property list on
 * unchanged, so they differ only in name.
 */
package com.miritec.android.shared.utils;

import android.content.Context;

import java.util.List;

/**
 * Metric events with their properties (alternating name, value), handed to Analytics.
 */
public final class EventTracker {

    private EventTracker() {
    }

    public static void track(Context context, String event, Object... properties) {
        Analytics.track(event, properties);
    }

    public static void trackEvent(Context context, String event, Object... properties) {
        Analytics.track(event, properties);
    }

    public static void trackValues(Context context, String event, Object... properties) {
        Analytics.track(event, properties);
    }

    public static void log(Context context, String event) {
        // The event is sent with no properties.
        Analytics.track(event);
    }

    public static void logWithParams(Context context, String event, Object... properties) {
        Analytics.track(event, properties);
    }

    /** One event per permission asked, with whether it was granted. */
    public static void onPermissionsResult(Context context, List<String> permissions, int[] grantResults) {
        // The loop stops at the shorter of the two lists, so lists of different lengths drop the
        // extras rather than throwing.
        for (int i = 0; i < permissions.size() && i < grantResults.length; i++) {
            // A result of 0 is PackageManager.PERMISSION_GRANTED; each event carries "permission"
            // with the permission's name and "granted" with that boolean.
            Analytics.track("permission-result", "permission", permissions.get(i), "granted", grantResults[i] == 0);
        }
    }
}
