/*
 * Gives the SDK's current time as epoch milliseconds, read directly from the system clock.
 */
package com.gallevo.sdk.utilities;

/**
 * The SDK's clock: milliseconds since the epoch.
 */
public final class Clock {

    private Clock() {
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }
}
