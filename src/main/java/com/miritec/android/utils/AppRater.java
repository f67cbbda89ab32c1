/*
 * Stores one boolean flag in the app's default shared preferences.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers that the rate-the-app prompt was shown, so that it is not asked again.
 */
public final class AppRater {
    static final String PREF_SHOWN = "pref_apprater_shown";

    private AppRater() {
    }

    public static void markShown(Context context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the call does not block the caller's thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SHOWN, true).apply();
    }
}
