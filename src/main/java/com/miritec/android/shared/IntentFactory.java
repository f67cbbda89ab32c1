/*
 * Builds intents whose action is the package name plus a suffix and whose target is this package,
 * so only the app's own receivers get them. The drive helpers store a flag in SettingsPrefs, and
 * the start helper also broadcasts.
 */
package com.miritec.android.shared;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.settings.data.SettingsPrefs;

/**
 * The app's own broadcast actions are its package name followed by a suffix such as
 * ".location.SEND_LOCATION"; intents for them are addressed to this package only.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    public static String getPackagedAction(Context context, String actionSuffix) {
        // This is plain concatenation, so the suffix must bring its own leading dot: "com.x" and
        // ".A" give "com.x.A".
        return context.getPackageName() + actionSuffix;
    }

    public static Intent create(Context context, String actionSuffix) {
        return new Intent(getPackagedAction(context, actionSuffix)).setPackage(context.getPackageName());
    }

    public static Intent createIntent(Context context, String actionSuffix) {
        return create(context, actionSuffix);
    }

    /** Marks a drive as going on and tells the app's listeners of ACTION_DRIVE_ACTIVE. */
    public static void notifyDriveStart(Context context) {
        SettingsPrefs.putBoolean(context, "PrefDriveActive", true);
        context.sendBroadcast(create(context, ".SharedIntents.ACTION_DRIVE_ACTIVE"));
    }

    /** Marks that no drive is going on. */
    public static void notifyDriveEnd(Context context) {
        // Unlike the start, the end sends no broadcast.
        SettingsPrefs.putBoolean(context, "PrefDriveActive", false);
    }
}
