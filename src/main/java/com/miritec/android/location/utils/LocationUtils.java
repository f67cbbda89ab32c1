/*
 * Holds the rule that decides whether a new fix should replace the best one so far; LocationStore
 * uses it before saving a location.
 */
package com.miritec.android.location.utils;

import android.location.Location;

/**
 * Location comparisons.
 */
public final class LocationUtils {
    private static final long TWO_MINUTES = 2 * 60 * 1000L;

    private LocationUtils() {
    }

    /**
     * Whether location is better than currentBest: much newer (over two minutes), or not much
     * older and more accurate, or newer and not less accurate, or newer from the same provider
     * and at most 200 m less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (currentBest == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBest.getTime();
        // Two fixes more than two minutes apart are judged by time alone, whatever their accuracy:
        // +121 s is better and -121 s is worse.
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean newer = timeDelta > 0;
        // Accuracy is a radius in metres, so a smaller value is better and a negative delta means
        // the new fix is more accurate.
        float accuracyDelta = location.getAccuracy() - currentBest.getAccuracy();
        boolean sameProvider = location.getProvider() == null ? currentBest.getProvider() == null
                : location.getProvider().equals(currentBest.getProvider());
        // Example: a fix 30 s newer from the same provider, with 150 m accuracy against 20 m,
        // gives a delta of 130, so it is better; from another provider it would not be.
        return accuracyDelta < 0
                || (newer && accuracyDelta <= 0)
                || (newer && accuracyDelta <= 200 && sameProvider);
    }
}
