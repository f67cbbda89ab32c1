/*
 * Puts source and tracking extras on an Intent under the key constants here, for the opened screen
 * to read back. Each method returns the same Intent, so calls can be chained.
 */
package com.miritec.android.utils;

import android.content.Intent;

/**
 * The extras that tell the opened screen where it was opened from: the circle, and for a push, the
 * metric to send with its tracking data once the screen opens.
 */
public final class AnalyticsIntents {
    public static final String EXTRA_CIRCLE_ID = ".CustomIntent.EXTRA_CIRCLE_ID";
    public static final String EXTRA_METRIC = "EXTRA_TRACKING_METRIC";
    public static final String EXTRA_TRACKING_DATA = "EXTRA_TRACKING_DATA";
    public static final String EXTRA_TRACKING_COUNT = "EXTRA_TRACKING_COUNT";

    private AnalyticsIntents() {
    }

    public static Intent putCircleId(Intent intent, String circleId) {
        return intent.putExtra(EXTRA_CIRCLE_ID, circleId);
    }

    /**
     * Same as putCircleId, under the same key.
     */
    public static Intent addCircleId(Intent intent, String circleId) {
        return putCircleId(intent, circleId);
    }

    public static Intent addTrackingExtras(Intent intent, String metric, String trackingData) {
        return intent.putExtra(EXTRA_METRIC, metric).putExtra(EXTRA_TRACKING_DATA, trackingData);
    }

    /** A nudge's metric with its type and which showing of the nudge this is (1 for the first). */
    public static Intent addTrackingExtras(Intent intent, String metric, String type, int count) {
        // The count goes under its own key beside the metric and the type; the type is stored
        // under EXTRA_TRACKING_DATA by the three-argument overload.
        return addTrackingExtras(intent, metric, type).putExtra(EXTRA_TRACKING_COUNT, count);
    }
}
