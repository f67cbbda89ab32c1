/*
 * Holds the signed-in user's session. The id and token live in SettingsPrefs, while the profile
 * and the share data are kept as Gson JSON in this class's own preferences. startSession and
 * loginWithSuperlink read the credentials out of a sign-in answer and save them; startSession then
 * fetches the profile with syncUser, which replaces the saved user only on a successful answer.
 * The profile is kept in memory after its first read, saveUser updates both copies, and clear
 * drops both. The static password check and account deletion use the same API but keep nothing.
 */
package com.miritec.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.ShareAppData;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The signed-in user's session: the user's id (from the credentials in SettingsPrefs) and the
 * user's profile as the API last sent it.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";
    private static final String PREFS = "session";
    private static final String KEY_USER = "user";
    private static final String KEY_SHARE_APP_DATA = "share_app_data";
    private static SessionManager instance;

    private final Context context;
    /**
     * The profile in memory; null until it is read from preferences or saved.
     */
    private User user;

    private SessionManager(Context context) {
        // Keeps the application context, so the single instance never holds on to a screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The signed-in user's id; null when signed out. */
    public String getUserId() {
        // Read from SettingsPrefs on each call, never cached here.
        return SettingsPrefs.getUserId(context);
    }

    /** The session as metrics name it: the user's id. */
    public String getSession() {
        return getUserId();
    }

    public boolean isLoggedIn() {
        return SettingsPrefs.isAuthenticated(context);
    }

    /**
     * Blocked until the circle is active: the active circle takes part in the block-until-active
     * test (a cohort above 0) and fewer than two of its members have joined.
     */
    public boolean isBlocked() {
        Circle circle = CircleManager.getInstance(context).getActiveCircle();
        // With no active circle the user is never blocked; otherwise the feature is looked up for
        // that circle's id.
        return circle != null && !circle.isActivated()
                && Features.get(context, Features.FEATURE_ID_BLOCK_UNTIL_ACTIVE, circle.getId()) > 0;
    }

    /** The user's profile as last saved; null before it was fetched. */
    public synchronized User getUser() {
        if (user == null) {
            // Parsed once and kept; later calls answer the same object until saveUser or clear.
            String json = prefs().getString(KEY_USER, null);
            if (json != null) {
                user = Life360Platform.getGson().fromJson(json, User.class);
            }
        }
        return user;
    }

    public synchronized void saveUser(User user) {
        this.user = user;
        // The memory copy is set first and the write is applied asynchronously, so a read right
        // after this sees the new user.
        prefs().edit().putString(KEY_USER, Life360Platform.getGson().toJson(user)).apply();
    }

    /** Fetches the user's profile from the API and saves it; blocks. */
    public void syncUser() {
        try {
            Response<User> response = Life360Platform.getInterface(context).getUser().execute();
            // An error status or an empty body keeps the profile already saved.
            if (response.isSuccessful() && response.body() != null) {
                saveUser(response.body());
            }
        } catch (IOException e) {
            // Network failures are only logged, so callers cannot tell whether the profile was
            // refreshed.
            Logger.warn(TAG, "could not fetch the user: " + e);
        }
    }

    /** What the server last answered to the user's shares of the app; null before any. */
    public ShareAppData getShareAppData() {
        String json = prefs().getString(KEY_SHARE_APP_DATA, null);
        // Parsed again on each call; nothing is kept in memory.
        return json == null ? null : Life360Platform.getGson().fromJson(json, ShareAppData.class);
    }

    public void saveShareAppData(ShareAppData data) {
        prefs().edit().putString(KEY_SHARE_APP_DATA, Life360Platform.getGson().toJson(data)).apply();
    }

    public void onAppForeground() {
        // A signed-out user triggers no request.
        if (isLoggedIn()) {
            refresh();
        }
    }

    /** Fetches the user's profile again, off the calling thread. */
    public void refresh() {
        // Each call starts its own thread, so calls in quick succession run several fetches at
        // once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncUser();
            }
        }, "syncUser").start();
    }

    public void onAppBackground() {
        Logger.debug(TAG, "app to background");
    }

    /**
     * Signs in with an invite link's campaign: the API exchanges it for the invited user's
     * credentials ({"access_token", "token_type", "user": {"id", ...}}), which are saved.
     */
    public void loginWithSuperlink(String source, String campaignId) throws ApiException {
        try {
            // Uses the interface without location data. saveCredentials throws an ApiException
            // when the answer is refused, and an IOException from the call or from reading its
            // body becomes an ApiException.
            saveCredentials(Life360Platform.getInterfaceNoLocationData(context)
                    .exchangeLinkForAuthToken(campaignId, context.getPackageName()).execute());
            Logger.info(TAG, "signed in from " + source);
        } catch (IOException e) {
            throw new ApiException(context, e);
        }
    }

    /** How the user signed in, as saved at sign-in ("facebook" for a Facebook login); null when not known. */
    public String getLoginType() {
        return prefs().getString("login_type", null);
    }

    /** Whether the password is the account's (email, or phone number for accounts without one); blocks. */
    public static boolean verifyPassword(Context context, String login, String password) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("username", login);
        params.put("password", password);
        try {
            Response<ResponseBody> response = Life360Platform.getInterface(context).loginUser(params).execute();
            // Wrong credentials give 401 or 403 and answer false. This is checked before
            // isSuccessful, because those statuses count as failures too.
            if (response.code() == 401 || response.code() == 403) {
                return false;
            }
            // Any other error status is thrown, so false means only a rejected password.
            if (!response.isSuccessful()) {
                throw Life360Platform.createApiException(context, response);
            }
            // The token in a successful answer is not saved, and the current session is left as it
            // is.
            return true;
        } catch (IOException e) {
            throw new ApiException(context, e);
        }
    }

    /** Deletes the signed-in user's account on the server; blocks. */
    public static void deleteAccount(Context context) throws ApiException {
        try {
            Response<Void> response = Life360Platform.getInterface(context).deleteUser().execute();
            if (!response.isSuccessful()) {
                throw Life360Platform.createApiException(context, response);
            }
        } catch (IOException e) {
            throw new ApiException(context, e);
        }
    }

    /**
     * Starts the session of a sign-in or sign-up answer ({"access_token", "token_type", "user":
     * {"id", ...}}): keeps its credentials and fetches the user's profile, which it returns. A
     * refused answer throws its ApiException. Blocks.
     */
    public User startSession(Response<ResponseBody> response) throws ApiException, IOException {
        // Credentials are saved before syncUser, so the user's id and token are in SettingsPrefs
        // when the profile is requested.
        saveCredentials(response);
        syncUser();
        // syncUser swallows failures, so this may return the profile saved earlier, or null if
        // there was none.
        return getUser();
    }

    /** Keeps the credentials of a sign-in answer; a refused answer throws its ApiException. */
    private void saveCredentials(Response<ResponseBody> response) throws ApiException, IOException {
        // A successful answer with no body is treated as a refusal too.
        if (!response.isSuccessful() || response.body() == null) {
            throw Life360Platform.createApiException(context, response);
        }
        try {
            // string() reads the whole body once and may throw IOException, which reaches the
            // caller.
            JSONObject credentials = new JSONObject(response.body().string());
            // user.id and access_token are required, and a missing one throws JSONException, which
            // is wrapped below. token_type defaults to Bearer.
            SettingsPrefs.saveCredentials(context, credentials.getJSONObject("user").getString("id"),
                    credentials.getString("access_token"), credentials.optString("token_type", "Bearer"));
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
    }

    /** Forgets the session, at sign-out. */
    public synchronized void clear() {
        user = null;
        // Drops the profile, the share data and the login type; the credentials in SettingsPrefs
        // are not touched here.
        prefs().edit().clear().apply();
    }
}
