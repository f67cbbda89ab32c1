/*
 * A static front over SettingsProvider: every read and write is passed straight to its static
 * methods with the caller's Context. This class adds only the credential keys and the sign-in
 * checks built on them. Signed-in state depends solely on a non-empty access token, so a stored
 * user id alone does not count.
 */
package com.miritec.android.settings.data;

import android.content.Context;
import android.text.TextUtils;

/**
 * The app's settings store, kept by SettingsProvider: the signed-in user's credentials and
 * other settings by name.
 */
public final class SettingsPrefs {
    /**
     * These are the key names the credentials are stored under in the provider, so renaming them
     * makes earlier stored values unreachable.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_TOKEN_TYPE = "token_type";

    private SettingsPrefs() {
    }

    public static void saveCredentials(Context context, String userId, String accessToken, String tokenType) {
        // All three go in one putStrings call as key, value pairs, and each value is passed on as
        // given.
        putStrings(context, KEY_USER_ID, userId, KEY_ACCESS_TOKEN, accessToken, KEY_TOKEN_TYPE, tokenType);
    }

    public static String getUserId(Context context) {
        return getString(context, KEY_USER_ID, null);
    }

    public static String getAccessToken(Context context) {
        return getString(context, KEY_ACCESS_TOKEN, null);
    }

    public static String getTokenType(Context context) {
        return getString(context, KEY_TOKEN_TYPE, null);
    }

    /** The Authorization header value ("Bearer token"), or null when signed out. */
    public static String getAuthToken(Context context) {
        String token = getAccessToken(context);
        // A null or empty token gives null. Otherwise the stored type, or "Bearer" as the default,
        // is joined to the token by one space: type "MAC" and token "abc" give "MAC abc".
        return TextUtils.isEmpty(token) ? null : getString(context, KEY_TOKEN_TYPE, "Bearer") + " " + token;
    }

    public static void clearAuthToken(Context context) {
        // The user id is kept and only the token and type are reset, so isAuthenticated turns
        // false while getUserId still answers.
        putStrings(context, KEY_ACCESS_TOKEN, null, KEY_TOKEN_TYPE, null);
    }

    public static boolean isAuthenticated(Context context) {
        return !TextUtils.isEmpty(getAccessToken(context));
    }

    /**
     * isLoggedIn and isAuthorized give exactly the same answer as isAuthenticated.
     */
    public static boolean isLoggedIn(Context context) {
        return isAuthenticated(context);
    }

    public static boolean isAuthorized(Context context) {
        return isAuthenticated(context);
    }

    /** Messaging runs only for a signed-in user. */
    public static boolean isMessagingEnabled(Context context) {
        return isAuthenticated(context);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return SettingsProvider.getString(context, key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return SettingsProvider.getBoolean(context, key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SettingsProvider.putBoolean(context, key, value);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return SettingsProvider.getInt(context, key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SettingsProvider.putInt(context, key, value);
    }

    /** Arguments alternate key, value. */
    public static void putStrings(Context context, String... keyValues) {
        SettingsProvider.putStrings(context, keyValues);
    }

    public static void put(Context context, String[] keyValues) {
        // The array form of putStrings; its entries must also alternate key and value.
        putStrings(context, keyValues);
    }

    public static boolean contains(Context context, String key) {
        return SettingsProvider.hasSetting(context, key);
    }

    public static void clear(Context context) {
        SettingsProvider.clearAll(context);
    }
}
