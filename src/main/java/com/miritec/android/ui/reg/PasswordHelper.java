/*
 * Sends credentials and finishes registration. login reads the password field, builds a
 * password-grant form with the identifier from EMAIL_OR_ID and calls signIn. Sign-up callers share
 * signIn, which picks the login or create call by whether a grant_type key is present. The
 * response's user id and access token are saved inside read, before the success handler runs, so
 * whatever runs next finds the credentials in place. finishRegistration then starts
 * LauncherActivity and closes the calling screen with RESULT_OK.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Strings;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.base.LauncherActivity;
import com.miritec.android.ui.ApiCallThread;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The password screen's work: signs in with the email or phone number from the login screen and
 * the typed password, keeps the credentials and opens the app's start, which shows the map.
 */
class PasswordHelper {
    private final PasswordActivity activity;

    PasswordHelper(PasswordActivity activity) {
        this.activity = activity;
    }

    void login() {
        String password = ((EditText) activity.findViewById(Ids.edit_password)).getText().toString();
        // Only an empty password is rejected here. Whitespace passes and is sent as typed; unlike
        // the login identifier, the password is not trimmed.
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(activity, Strings.reg_enter_password, Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "password");
        // This is null if the screen was started without EMAIL_OR_ID; LoginHelper always supplies
        // it.
        params.put("username", activity.getIntent().getStringExtra("com.miritec.ui.EMAIL_OR_ID"));
        params.put("password", password);
        // No follow-up runnable is passed, so a successful login goes straight to
        // finishRegistration.
        signIn(activity, params, null);
    }

    /**
     * Sends the credentials call (sign-in or sign-up) on a worker thread; on success keeps the
     * answer's credentials and runs onSignedIn, or without one finishes registration, else shows
     * the server's message.
     */
    static void signIn(final Activity activity, final Map<String, String> params, final Runnable onSignedIn) {
        new ApiCallThread<ResponseBody>(activity, "PasswordHelper") {
            @Override
            protected Response<ResponseBody> call() throws Exception {
                // The grant_type key alone selects the endpoint: login's map has it, and a map
                // without it goes to createUser.
                return params.containsKey("grant_type")
                        ? Life360Platform.getInterface(activity).loginUser(params).execute()
                        : Life360Platform.getInterface(activity).createUser(params).execute();
            }

            @Override
            protected String read(Response<ResponseBody> response) throws Exception {
                if (!response.isSuccessful() || response.body() == null) {
                    return Life360Platform.getErrorMessage(activity, response);
                }
                // The expected shape is an object with user.id, access_token and optionally
                // token_type. A missing user, id or access_token throws JSONException before
                // saveCredentials is reached, so nothing is saved.
                JSONObject credentials = new JSONObject(response.body().string());
                SettingsPrefs.saveCredentials(activity, credentials.getJSONObject("user").getString("id"),
                        credentials.getString("access_token"), credentials.optString("token_type", "Bearer"));
                return null;
            }

            @Override
            protected void onSuccess() {
                if (onSignedIn != null) {
                    onSignedIn.run();
                } else {
                    finishRegistration(activity);
                }
            }
        }.start();
    }

    /** Opens the app's start, which shows the map, and closes the screen with RESULT_OK. */
    static void finishRegistration(Activity activity) {
        // The launcher is started first, then the result is set before finish, because a result
        // set after finish would not reach the caller.
        activity.startActivity(new Intent(activity, LauncherActivity.class));
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
