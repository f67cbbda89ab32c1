/*
 * report() only writes the throwable, with its stack trace, to the error log under the
 * ErrorReporter tag; it neither throws nor stores it.
 */
package com.miritec.utils360.error;

import android.util.Log;

/**
 * Reports errors the app recovers from (a non-fatal crash report): they go to the error log.
 */
public class ErrorReporter extends Exception {

    public ErrorReporter(String message, Throwable cause) {
        super(message, cause);
    }

    public static void report(Throwable throwable) {
        Log.e("ErrorReporter", "non-fatal: " + throwable, throwable);
    }
}
