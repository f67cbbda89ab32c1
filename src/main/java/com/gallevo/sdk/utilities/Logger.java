/*
 * Writes SDK messages to Android's log under one fixed tag, at debug or error level.
 */
package com.gallevo.sdk.utilities;

import android.util.Log;

/**
 * The SDK's log, under the tag "Gallevo"; messages with arguments are format strings.
 */
public final class Logger {
    private static final String TAG = "Gallevo";

    private Logger() {
    }

    public static void debug(String message, Object... args) {
        // Formats only when arguments are given, so a bare message containing % is logged as
        // written instead of throwing.
        Log.d(TAG, args.length == 0 ? message : String.format(message, args));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
