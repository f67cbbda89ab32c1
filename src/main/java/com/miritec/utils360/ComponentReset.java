/*
 * Holds one app-wide instance on the application context. reset() walks every receiver the package
 * declares and sets each back to its manifest default without killing the app. Apart from reset(),
 * markReset and getLastResetTime keep a per-key timestamp in the ComponentReset preferences, so a
 * caller can tell when keyed work last ran.
 */
package com.miritec.utils360;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Puts the app's receivers that were switched on or off while signed in back to the state the
 * manifest gives them; remembers when keyed work (a daily sync) was last done.
 */
public class ComponentReset {
    private static ComponentReset instance;
    private final Context context;

    private ComponentReset(Context context) {
        // The application context is kept so the shared instance does not hold on to whichever
        // context first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized ComponentReset getInstance(Context context) {
        if (instance == null) {
            instance = new ComponentReset(context);
        }
        return instance;
    }

    /** When markReset(key) was last called (System.currentTimeMillis), 0 if never. */
    public long getLastResetTime(String key) {
        return context.getSharedPreferences("ComponentReset", Context.MODE_PRIVATE).getLong(key, 0L);
    }

    public void markReset(String key) {
        context.getSharedPreferences("ComponentReset", Context.MODE_PRIVATE).edit()
                .putLong(key, System.currentTimeMillis()).apply();
    }

    public void reset() {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            // A package that declares no receivers gives null here rather than an empty array, so
            // there is nothing to reset.
            if (info.receivers == null) {
                return;
            }
            for (ActivityInfo receiver : info.receivers) {
                packageManager.setComponentEnabledSetting(new ComponentName(context, receiver.name),
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            }
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("ComponentReset", "no package info", e);
        }
    }
}
