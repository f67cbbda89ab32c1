package com.miritec.utils360.units;

/**
 * Distance conversions for display and metrics.
 */
public final class SpeedFormatter {
    private static final double METERS_PER_MILE = 1609.344;

    private SpeedFormatter() {
    }

    public static double toMiles(double meters) {
        return meters / METERS_PER_MILE;
    }

    /** Called at sign-out; the conversions keep no per-user state to forget. */
    public static void reset() {
    }
}
