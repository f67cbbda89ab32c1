/*
 * Collects the sign-up fields into a map at construction, skipping null values. In the background
 * it then creates the user and hands the response to SessionManager.startSession, whose return
 * value becomes the task result. A failure comes back as an ApiException instead: one thrown by
 * startSession is returned as is, and an IOException is wrapped in one.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;


/**
 * Creates the account (POST users) and signs the new user in: the token is kept and the user's
 * profile fetched; the result is the User. A refused sign-up ends in the ApiException with the
 * server's message, ERROR_EMAIL when the email is in use.
 */
public class CreateAccountTask extends BackgroundTask<Void, Object> {
    private final Context context;
    /**
     * Only non-null values enter the map, so absent fields are left out of the request rather than
     * sent empty.
     */
    private final Map<String, String> params = new HashMap<>();

    /** The full name is split at its first space into first and last name. */
    @SuppressWarnings("unchecked")
    public CreateAccountTask(Activity activity, BackgroundTask.BackgroundTaskCallback<User> callback,
                             String facebookId, String name, String facebookToken, String email, String password,
                             String countryCode, String phone) {
        super(activity, true, (BackgroundTask.BackgroundTaskCallback) callback);
        this.context = activity.getApplicationContext();
        // The name is split at its first space: "Mary Ann Lee" gives "Mary" and "Ann Lee", and
        // "Cher" gives "Cher" and "". A null name gives two empty strings, which are still sent.
        String fullName = name == null ? "" : name.trim();
        int space = fullName.indexOf(' ');
        put("firstName", space < 0 ? fullName : fullName.substring(0, space));
        put("lastName", space < 0 ? "" : fullName.substring(space + 1).trim());
        put("email", email);
        put("password", password);
        // Phone and country code go together: with an empty phone neither is sent, although the
        // UserProfileData constructor always passes a country code string.
        if (!TextUtils.isEmpty(phone)) {
            put("phone", phone);
            put("countryCode", countryCode);
        }
        put("facebookId", facebookId);
        put("facebookToken", facebookToken);
    }

    /**
     * This form never passes a Facebook id; only the profile's Facebook token goes into the
     * request.
     */
    public CreateAccountTask(Activity activity, BackgroundTask.BackgroundTaskCallback<User> callback,
                             UserProfileData data) {
        this(activity, callback, null, data.getName(), data.getFacebookToken(), data.getEmail(), data.getPassword(),
                String.valueOf(data.getCountryCode()), data.getPhoneNumber());
    }

    private void put(String field, String value) {
        if (value != null) {
            params.put(field, value);
        }
    }

    @Override
    protected Object doInBackground(Void... nothing) {
        try {
            return SessionManager.getInstance(context).startSession(Life360Platform.getInterface(context).createUser(params).execute());
        } catch (ApiException e) {
            return e;
        } catch (IOException e) {
            return new ApiException(context, e);
        }
    }
}
