/*
 * A process-wide singleton over a private SharedPreferences file. It keeps the application
 * context, so the context passed first, even an activity, is not held. Writes use apply, which
 * updates memory at once and disk in the background.
 */
package com.gallevo.sdk.c;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.HttpResponse;

/**
 * The SDK's settings that outlive the process: the application key it was set up with and the
 * backend's last answer on that key's validity.
 */
public class SettingsStore {
    private static SettingsStore instance;
    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences("gallevo_settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getApplicationKey() {
        // null until a key has been saved.
        return prefs.getString("applicationKey", null);
    }

    public void saveApplicationKey(String applicationKey) {
        prefs.edit().putString("applicationKey", applicationKey).apply();
    }

    public void saveValidityResponse(HttpResponse response) {
        // The body and the time of saving go in one edit, so both are written together; the time
        // is the clock's, not the response's.
        prefs.edit().putString("validityResponse", response.body).putLong("validityTimestamp", Clock.getTimestamp()).apply();
    }
}
