/*
 * A process-wide singleton that keeps the application context. clear deletes each file directly
 * under files/avatars and resets ApiErrorTracker's unauthorized count.
 */
package com.miritec.android.shared;

import android.content.Context;

import com.miritec.android.shared.utils.ApiErrorTracker;

import java.io.File;

/**
 * Clears, at sign-out, what the shared utilities kept for the user: stored avatars and the count
 * of unauthorized API answers.
 */
public class SharedDataCleaner {
    private static SharedDataCleaner instance;
    private final Context context;

    private SharedDataCleaner(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so only one instance is ever made; the application context of the first caller
     * is the one kept.
     */
    public static synchronized SharedDataCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new SharedDataCleaner(context);
        }
        return instance;
    }

    public void clear() {
        File[] avatars = new File(context.getFilesDir(), "avatars").listFiles();
        // listFiles returns null when the folder is missing, so a user with no stored avatars is
        // skipped.
        if (avatars != null) {
            for (File avatar : avatars) {
                avatar.delete();
            }
        }
        ApiErrorTracker.resetUnauthorizedCount(context);
    }
}
