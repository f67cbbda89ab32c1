package com.miritec.utils360.error;

/**
 * Records that data the code expected was missing, with where it happened.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log() {
        ErrorReporter.report(new IllegalStateException("Unexpected missing data"));
    }
}
