/*
 * Keeps first-use progress in a private SharedPreferences file: the last screen reached and a seen
 * flag. Screen methods write the first key, markSeen and show write the second, and clear removes
 * both, so the next account starts fresh. shouldShow reads the two together.
 */
package com.miritec.android.first_user_experience.fue_2_0;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;

/**
 * The new user's progress through the first-use screens: the screen they reached, and whether the
 * first-use flow, which ends on the main map, was seen to its end.
 */
public final class FirstUserExperience {
    static final String PREFS = "first_user_experience";
    private static final String KEY_SCREEN = "screen";
    private static final String KEY_SEEN = "seen";

    public enum FueScreen {
        INVITE_CODE_ENTRY,
        JOIN_CONFIRMATION
    }

    private FirstUserExperience() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The user reached the screen: it is remembered, and tracked. */
    public static void trackScreen(Context context, FueScreen screen) {
        setCurrentScreen(context, screen);
        // The screen is sent lower-cased, e.g. INVITE_CODE_ENTRY becomes "invite_code_entry"; the
        // stored value keeps the enum name as is.
        Analytics.track("fue-screen", "screen", screen.name().toLowerCase());
    }

    public static void setCurrentScreen(Context context, FueScreen screen) {
        // apply() writes to disk asynchronously, but later reads in this process see the value at
        // once.
        prefs(context).edit().putString(KEY_SCREEN, screen.name()).apply();
    }

    public static void markSeen(Context context, boolean seen) {
        prefs(context).edit().putBoolean(KEY_SEEN, seen).apply();
    }

    /** A first-use screen was reached and the flow was not seen to its end. */
    public static boolean shouldShow(Context context) {
        // Both keys matter: a user with no stored screen never entered the flow and is not shown
        // it, even though seen is false.
        return prefs(context).contains(KEY_SCREEN) && !prefs(context).getBoolean(KEY_SEEN, false);
    }

    /** The flow's end: the main map, as a new task. */
    public static void show(Activity activity) {
        // The flag is set before navigating, so shouldShow already answers false once the map
        // opens.
        markSeen(activity, true);
        MainMapActivity.startMainMap(activity);
    }

    /** Forgets the progress, at sign-out. */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
