package com.miritec.android.settings.data;

/**
 * The app's settings as the newer API clients read them.
 */
public interface AppSettings {
    /** The API base URL the settings name; null for the default. */
    String getBaseUrl();
}
