/*
 * Finds the log folder under the app's internal files directory and the newest file in it; each
 * getInstance creates a new object that holds only the application context.
 */
package com.miritec.android.shared.utils;

import android.content.Context;

import java.io.File;

/**
 * The location log files that DebugLog.printLogs writes, in the app's "logs" folder.
 */
public final class LogFileUtils {
    private final Context context;

    private LogFileUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LogFileUtils getInstance(Context context) {
        return new LogFileUtils(context);
    }

    File getDirectory() {
        return new File(context.getFilesDir(), "logs");
    }

    /** The name of the newest log file; null when none was written. */
    public String getFileName() {
        File newest = null;
        // listFiles gives null when the folder does not exist yet, which leads to a null result.
        // Every file in the folder counts, not only the ones printLogs writes.
        File[] files = getDirectory().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Because the test is ">=", a later file in the listing wins when two files share a
            // time.
            if (newest == null || files[i].lastModified() >= newest.lastModified()) {
                newest = files[i];
            }
        }
        return newest == null ? null : newest.getName();
    }
}
