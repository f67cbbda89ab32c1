/*
 * Keeps static counts of started and resumed activities and the class name of the last one
 * resumed. All are updated from lifecycle callbacks and read under the same class lock.
 */
package com.miritec.android.shared.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Knows whether one of the app's activities is on screen, from the base activity's lifecycle.
 */
public final class ActivityTracker {
    /**
     * Counts rise on start and resume and fall on stop and pause; when one screen replaces
     * another, the new one starts before the old one stops, so the count does not drop to zero in
     * between.
     */
    private static int startedCount;
    private static int resumedCount;
    private static String current;

    private ActivityTracker() {
    }

    /**
     * Only logs; it touches no shared state, so it needs no lock.
     */
    public static void onActivityCreated(Activity activity) {
        Logger.verbose("ActivityTracker", "created " + activity.getClass().getSimpleName());
    }

    public static synchronized void onActivityStarted(Activity activity) {
        startedCount++;
    }

    public static synchronized void onActivityResumed(Activity activity) {
        resumedCount++;
        // Replaced only on resume and never cleared on pause, so isCurrent still names the last
        // screen after the app leaves the foreground.
        current = activity.getClass().getName();
    }

    public static synchronized void onActivityPaused(Activity activity) {
        // Clamped at zero, so an extra pause or stop cannot make a count negative.
        resumedCount = Math.max(0, resumedCount - 1);
    }

    public static synchronized void onActivityStopped(Activity activity) {
        startedCount = Math.max(0, startedCount - 1);
    }

    /** True while at least one activity is started. */
    public static synchronized boolean isInForeground() {
        return startedCount > 0;
    }

    /** True while at least one activity is resumed (in front and taking input). */
    public static synchronized boolean isAppForeground() {
        return resumedCount > 0;
    }

    /** True when the activity last resumed is of this class. */
    public static synchronized boolean isCurrent(Class<?> type) {
        return type.getName().equals(current);
    }

    /** How many activities are started. */
    public static synchronized int getStartedCount() {
        return startedCount;
    }

    /** Records in the intent which screen or event started it, for metrics. */
    public static void putSource(Intent intent, String source) {
        intent.putExtra("EXTRA_SOURCE", source);
    }
}
