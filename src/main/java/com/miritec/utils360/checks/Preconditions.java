/*
 * Each check turns a failure into an IllegalStateException with a fixed message and hands it to
 * ErrorReporter, which logs it. Nothing is thrown to the caller, so code after a failed check
 * still runs and must cope with the bad value.
 */
package com.miritec.utils360.checks;

import android.text.TextUtils;

import com.miritec.utils360.error.ErrorReporter;

/**
 * Checks of what the code expects. A failed check is reported, not thrown, so the app goes on.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            reportFailure("Expected a value, got null");
        }
    }

    public static void checkNotEmpty(String value) {
        // TextUtils.isEmpty treats null and the empty string alike, so both are reported.
        if (TextUtils.isEmpty(value)) {
            reportFailure("Expected a non-empty string");
        }
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            reportFailure("Illegal argument");
        }
    }

    public static void checkFalse(boolean condition) {
        if (condition) {
            reportFailure("Expected false");
        }
    }

    public static void fail() {
        reportFailure("Unexpected state");
    }

    public static void fail(String message) {
        reportFailure(message);
    }

    public static void reportFailure(String message) {
        ErrorReporter.report(new IllegalStateException(message));
    }
}
