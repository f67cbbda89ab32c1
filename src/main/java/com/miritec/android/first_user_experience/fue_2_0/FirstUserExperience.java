package com.miritec.android.first_user_experience.fue_2_0;

import android.content.Context;

/**
 * The new user's progress through the first-use screens.
 */
public final class FirstUserExperience {
    static final String PREFS = "first_user_experience";

    private FirstUserExperience() {
    }

    /** Forgets the progress, at sign-out. */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
