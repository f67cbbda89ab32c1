/*
 * Holds the app's production API root, including its version path, as one constant.
 */
package com.miritec.android.shared;

/**
 * Fixed values of the app's API.
 */
public final class ApiConstants {
    /** The production API; the settings key pref_key_debug_api_url can point the app elsewhere. */
    public static final String BASE_URL = "https://api-production.example/v3";

    private ApiConstants() {
    }
}
