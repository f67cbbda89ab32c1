/*
 * Builds the password grant's fields from the arguments, telling the email form from the phone
 * form by the argument count alone.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;

import com.miritec.android.shared.ui.BackgroundTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with a password: execute(email, password) or execute(phone, countryCode, password).
 */
public class LoginWithPasswordTask extends LoginTask {

    public LoginWithPasswordTask(Activity activity, BackgroundTask.BackgroundTaskCallback<Result> callback) {
        super(activity, callback);
    }

    @Override
    protected Map<String, String> getParams(String... args) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("username", args[0]);
        // Two arguments (email, password) skip this step, while three (phone, countryCode,
        // password) put the middle one here. The password is always the last argument, whatever
        // the count.
        if (args.length > 2) {
            params.put("countryCode", args[1]);
        }
        params.put("password", args[args.length - 1]);
        return params;
    }
}
