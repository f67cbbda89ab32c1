/*
 * Reuses the password sign-in fields and adds the token. The last argument is split off as
 * facebook_token, and the rest go to the parent.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;

import com.miritec.android.shared.ui.BackgroundTask;

import java.util.Arrays;
import java.util.Map;

/**
 * Sign-in with a password that also links the user's Facebook log-in to the account:
 * execute(email, password, facebookToken) or execute(phone, countryCode, password, facebookToken).
 */
public class LoginWithFacebookTask extends LoginWithPasswordTask {

    public LoginWithFacebookTask(Activity activity, BackgroundTask.BackgroundTaskCallback<Result> callback) {
        super(activity, callback);
    }

    @Override
    protected Map<String, String> getParams(String... args) {
        // For example, (phone, countryCode, password, token) leaves (phone, countryCode, password)
        // for the parent, which sees three arguments and so adds countryCode.
        Map<String, String> params = super.getParams(Arrays.copyOf(args, args.length - 1));
        params.put("facebook_token", args[args.length - 1]);
        return params;
    }
}
