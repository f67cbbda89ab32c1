/*
 * Supplies LoginTask with the fields of a Facebook-token grant by overriding getParams. The
 * request, session handling and result come from LoginTask, and the args passed to getParams are
 * ignored.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;

import com.miritec.android.shared.ui.BackgroundTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with a Facebook log-in's token (grant_type "facebook"); the result is LoginTask's.
 */
public class FacebookSignInTask extends LoginTask {
    private final String facebookId;
    private final String email;
    private final String token;

    public FacebookSignInTask(Activity activity, BackgroundTask.BackgroundTaskCallback<Result> callback, String email, String token) {
        super(activity, callback);
        // This form never sends facebook_id.
        this.facebookId = null;
        this.email = email;
        this.token = token;
    }

    /** Without a screen waiting for the result: the sign-in is kept, as any other. */
    public FacebookSignInTask(Activity activity, String facebookId, String email, String token) {
        super(activity, null);
        this.facebookId = facebookId;
        this.email = email;
        this.token = token;
    }

    @Override
    protected Map<String, String> getParams(String... args) {
        // Null fields are left out: e.g. a null id and a null email give only grant_type and
        // facebook_token.
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "facebook");
        params.put("facebook_token", token);
        if (facebookId != null) {
            params.put("facebook_id", facebookId);
        }
        if (email != null) {
            params.put("email", email);
        }
        return params;
    }
}
