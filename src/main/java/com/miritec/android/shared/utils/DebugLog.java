package com.miritec.android.shared.utils;

import android.location.Location;

/**
 * Debug log of the location and driving work: lines go to the Android log with their kind.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void d(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.error(tag, message);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        Logger.error(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void i(String tag, Object message) {
        Logger.info(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void log(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void logEvent(String tag, String message) {
        Logger.info(tag, "event: " + message);
    }

    public static void logInfo(String tag, String message) {
        Logger.info(tag, message);
    }

    /** Logs a location with the optional details that are not null. */
    public static void logLocation(String tag, Location location, Object detail1, Object detail2, Object detail3, Object detail4, String event, String message) {
        StringBuilder line = new StringBuilder(event).append(": ").append(message);
        if (location != null) {
            line.append(" [").append(location.getLatitude()).append(',').append(location.getLongitude())
                    .append(" acc=").append(location.getAccuracy()).append(" t=").append(location.getTime()).append(']');
        }
        for (Object detail : new Object[]{detail1, detail2, detail3, detail4}) {
            if (detail != null) {
                line.append(' ').append(detail);
            }
        }
        Logger.info(tag, line.toString());
    }
}
