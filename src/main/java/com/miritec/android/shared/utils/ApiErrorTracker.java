/*
 * Stores a count of 401 answers in private shared preferences, so it survives restarts. onResponse
 * raises it on each 401 and clears it on the next 2xx. Every query method reads that same count:
 * one group asks whether any 401 is pending, the other whether UNAUTHORIZED_LIMIT is reached.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the API's 401 (unauthorized) answers since the last successful one. One is enough to
 * tell the app to sign out; background work stops trying after UNAUTHORIZED_LIMIT.
 */
public final class ApiErrorTracker {
    private static final String PREFS = "api_errors";
    private static final String KEY_401_COUNT = "unauthorized_count";
    static final int UNAUTHORIZED_LIMIT = 3;

    private ApiErrorTracker() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Called for every API answer with its HTTP status. */
    public static void onResponse(Context context, int httpCode) {
        if (httpCode == 401) {
            // Read, add one, write: three 401s in a row give 1, 2, 3; apply saves in the
            // background, but the new value can be read back at once.
            prefs(context).edit().putInt(KEY_401_COUNT, getUnauthorizedCount(context) + 1).apply();
        } else if (httpCode >= 200 && httpCode < 300 && getUnauthorizedCount(context) > 0) {
            resetUnauthorizedCount(context);
        }
    }

    public static int getUnauthorizedCount(Context context) {
        return prefs(context).getInt(KEY_401_COUNT, 0);
    }

    public static int getUnauthorizedErrorCount(Context context) {
        return getUnauthorizedCount(context);
    }

    public static int get401Count(Context context) {
        return getUnauthorizedCount(context);
    }

    public static void resetUnauthorizedCount(Context context) {
        // With the key removed, reads fall back to the default 0.
        prefs(context).edit().remove(KEY_401_COUNT).apply();
    }

    public static boolean isUnauthorized(Context context) {
        return getUnauthorizedCount(context) > 0;
    }

    public static boolean shouldNotifyUnauthorized(Context context) {
        return isUnauthorized(context);
    }

    public static boolean shouldLogoutUnauthorized(Context context) {
        return isUnauthorized(context);
    }

    public static boolean isUnauthorizedLimitReached(Context context) {
        // With counts 1, 2, 3 from three 401s in a row, this turns true at the third.
        return getUnauthorizedCount(context) >= UNAUTHORIZED_LIMIT;
    }

    public static boolean hasTooMany401Errors(Context context) {
        return isUnauthorizedLimitReached(context);
    }
}
