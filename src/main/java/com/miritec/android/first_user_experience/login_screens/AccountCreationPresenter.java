/*
 * Drives the phone-number step. It validates the entry, runs one lookup at a time on a
 * BackgroundTask, and turns the answer into callbacks on the screen. The user's entries live in a
 * UserProfileData that is rebuilt through copyOf...build on each change, so getUserProfileData
 * returns the latest copy. Facebook steps go to a FacebookHelper: start() initializes it and
 * destroy() releases it, each only while the Facebook feature flag is on. The screen must also
 * pass onActivityResult through so Facebook's answer arrives.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.Intent;

import com.belroria.android.c.R;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.CountryCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The phone number step of sign-up and sign-in: keeps what the user entered so far, and finds out
 * whether an account has the number (users/lookup). An account: onPhoneNumberInUse, with its first
 * name kept (onFacebookAccountExists instead when the user came with Facebook); none:
 * onPhoneNumberNotFound. Facebook's log-in goes through the FacebookHelper.
 */
public class AccountCreationPresenter {
    public interface AccountCreationCallbacks {
        void onPhoneNumberNotFound();

        void onPhoneNumberAccepted();

        void onLoginStateReset();

        /** The entry itself is wrong, e.g. not a phone number. */
        void onError(String errorMessage);

        void onRequestFailed(String errorMessage);

        void onFacebookAccountExists();

        void onPhoneNumberInUse();
    }

    private final Activity activity;
    private final AccountCreationCallbacks callbacks;
    private final FacebookHelper facebookHelper;
    private UserProfileData userProfileData;
    /**
     * The running lookup is kept so that a second submit during it is ignored and destroy can
     * cancel it.
     */
    private BackgroundTask<Void, Object> lookupTask;

    public AccountCreationPresenter(Activity activity, boolean signInMode, UserProfileData userProfileData,
                                    AccountCreationCallbacks callbacks, FacebookHelper.FacebookLoginCallback facebookCallbacks) {
        this.activity = activity;
        this.userProfileData = userProfileData;
        this.callbacks = callbacks;
        this.facebookHelper = new FacebookHelper(activity, facebookCallbacks);
    }

    /** A new sign-in or sign-up starts: what an earlier one left is cleared. */
    public void start() {
        callbacks.onLoginStateReset();
        // The feature flag is read again on every call, here and in destroy.
        if (FueUtils.isFacebookLoginEnabled(activity)) {
            facebookHelper.initialize();
        }
    }

    public void destroy() {
        if (lookupTask != null) {
            // cancel(true) may interrupt the request in flight; the callback's cancel hook does
            // nothing.
            lookupTask.cancel(true);
        }
        if (FueUtils.isFacebookLoginEnabled(activity)) {
            facebookHelper.release();
        }
    }

    public UserProfileData getUserProfileData() {
        return userProfileData;
    }

    public void setPhoneNumber(String nationalNumber, int countryCode) {
        userProfileData = UserProfileData.copyOf(userProfileData).withPhoneNumber(nationalNumber, countryCode).build();
    }

    public void submitPhoneNumber(Activity activity, final String nationalNumber, final int countryCode) {
        // Validation comes before the busy check, so an invalid entry reports an error even while
        // a lookup runs.
        if (!CountryCodeUtils.isValidNumber(nationalNumber, countryCode)) {
            callbacks.onError(activity.getString(R.string.enter_valid_phone_number));
            return;
        }
        // A second tap while a lookup runs is dropped, not queued.
        if (lookupTask != null && lookupTask.isRunning()) {
            return;
        }
        // The task captures the number entered now; userProfileData is not changed by submitting.
        lookupTask = new BackgroundTask<Void, Object>(activity, true, lookupCallback) {
            @Override
            protected Object doInBackground(Void... params) {
                return lookup(nationalNumber, countryCode);
            }
        };
        lookupTask.execute();
    }

    /** The account's first name ("" when it has none); null when no account has the number. */
    private Object lookup(String nationalNumber, int countryCode) {
        Map<String, String> query = new HashMap<>();
        query.put("phone", nationalNumber);
        query.put("countryCode", String.valueOf(countryCode));
        try {
            Response<ResponseBody> response = Life360Platform.getInterface(activity).lookupUser(query).execute();
            // 404 is checked before isSuccessful because it is an expected answer, not an error.
            if (response.code() == 404) {
                return null;
            }
            if (!response.isSuccessful() || response.body() == null) {
                return Life360Platform.createApiException(activity, response);
            }
            return new JSONObject(response.body().string()).optString("firstName");
        } catch (IOException | JSONException e) {
            return new ApiException(activity, e);
        }
    }

    private final BackgroundTask.BackgroundTaskCallback<Object> lookupCallback = new BackgroundTask.BackgroundTaskCallback<Object>() {
        @Override
        public void onBackgroundTaskResult(Object firstName) {
            // Null is the 404 case from lookup: no account has the number.
            if (firstName == null) {
                callbacks.onPhoneNumberNotFound();
                return;
            }
            // An empty name still counts as an account found; the name is stored in the profile
            // data either way.
            userProfileData = UserProfileData.copyOf(userProfileData).withFirstName((String) firstName).build();
            // Facebook data in the profile means the user arrived through Facebook, so the in-use
            // case is reported through its own callback.
            if (userProfileData.hasFacebookData()) {
                callbacks.onFacebookAccountExists();
            } else {
                callbacks.onPhoneNumberInUse();
            }
        }

        @Override
        public void onBackgroundTaskError(Exception error) {
            // Request failures go to onRequestFailed; onError is kept for a bad entry.
            callbacks.onRequestFailed(error.getMessage());
        }

        @Override
        public void onBackgroundTaskCancelled() {
        }
    };

    public void startFacebookLogin(Activity activity) {
        facebookHelper.login(activity);
    }

    /** Facebook's log-in goes on once the missing permissions were granted. */
    public void continueFacebookLogin() {
        facebookHelper.retryLogin();
    }

    /**
     * This is the same call as startFacebookLogin: login() itself chooses Facebook's log-in or the
     * app's sign-in by whether a valid token exists.
     */
    public void signInWithFacebook(Activity activity) {
        facebookHelper.login(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity has to forward its results here so Facebook's log-in answer reaches the
        // helper's CallbackManager.
        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }
}
