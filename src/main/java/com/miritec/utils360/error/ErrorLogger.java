/*
 * Wraps each message in an IllegalStateException for ErrorReporter; log() and checkNotNull share
 * one fixed message, so their reports look alike.
 */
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

    public static void logError(String message) {
        ErrorReporter.report(new IllegalStateException(message));
    }

    /** Reports a value the caller needs that is null; the caller goes on. */
    public static void checkNotNull(Object value) {
        if (value == null) {
            log();
        }
    }
}
