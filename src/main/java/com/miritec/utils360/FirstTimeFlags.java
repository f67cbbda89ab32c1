/*
 * Keeps one app-wide instance whose flags live in a preferences file named after their scope, so
 * each Scope value has its own file and the same flag name in two scopes stays separate. A flag
 * reads false until set() writes true for it, and set() writes only to the INSTALL scope.
 */
package com.miritec.utils360;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags for things that happen once, such as a screen seen for the first time, kept in
 * preferences. Flags of the INSTALL scope last as long as the app's data.
 */
public final class FirstTimeFlags {
    private static FirstTimeFlags instance;

    public enum Scope {
        INSTALL
    }

    private final Context context;

    private FirstTimeFlags(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirstTimeFlags getInstance(Context context) {
        if (instance == null) {
            instance = new FirstTimeFlags(context);
        }
        return instance;
    }

    private SharedPreferences prefs(Scope scope) {
        return context.getSharedPreferences("first_time_flags_" + scope.name(), Context.MODE_PRIVATE);
    }

    public boolean isSet(String flag, Scope scope) {
        return prefs(scope).getBoolean(flag, false);
    }

    /** Sets the flag for the install. */
    public void set(String flag) {
        prefs(Scope.INSTALL).edit().putBoolean(flag, true).apply();
    }
}
