/*
 * Wraps a throwable in this checked exception type so the logged error carries a recognisable
 * class and tag, without anything being thrown.
 */
package com.miritec.android.utils;

import com.miritec.android.shared.utils.Logger;

/**
 * A failure that is reported but not shown: the app goes on.
 */
public class Life360SilentException extends Exception {
    private static final long serialVersionUID = 1L;

    public Life360SilentException(Throwable cause) {
        super(cause);
    }

    public static void report(Throwable throwable) {
        // The new exception is only logged, never thrown, so callers carry on as soon as report
        // returns.
        Logger.error("Life360SilentException", "reported", new Life360SilentException(throwable));
    }
}
