/*
 * Debug logging that puts the simple class name of the given context in front of each message,
 * e.g. "MainActivity: started"; logJson logs any object through String.valueOf.
 */
package com.miritec.android.shared.utils;

import android.content.Context;

/**
 * Debug log that also names the context's component.
 */
public final class DebugLog2 {

    private DebugLog2() {
    }

    public static void log(Context context, String tag, String message) {
        Logger.debug(tag, context.getClass().getSimpleName() + ": " + message);
    }

    public static void logJson(Context context, String tag, Object json) {
        log(context, tag, String.valueOf(json));
    }
}
