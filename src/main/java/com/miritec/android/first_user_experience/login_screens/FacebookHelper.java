/*
 * Wraps the Facebook SDK log-in and the app's Facebook sign-in behind one callback interface.
 * initialize must run first so LoginManager results reach loginCallback, and the activity must
 * forward onActivityResult; release undoes the registration. A log-in with every permission
 * granted fetches the Graph profile in retryLogin, stores it as user and reports onLoginSuccess. A
 * later login() with a valid token runs FacebookSignInTask with that user's email, and
 * signInCallback maps its outcome onto the callbacks. permissionsDenied carries state from one
 * log-in round to the next.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.ErrorType;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Log-in with Facebook (the Facebook SDK's LoginManager), then sign-in to the app with its token.
 * login() opens Facebook's log-in while there is no Facebook token; its answer comes through
 * onActivityResult, and the user's profile then to onLoginSuccess. With a token, login() signs in
 * to the app: onSignInSucceeded, or onNoAccountFound when no account has this Facebook user.
 */
public class FacebookHelper {
    /**
     * The read permissions requested at log-in; "email" is what lets the Graph profile include an
     * address.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("email", "public_profile");

    public interface FacebookLoginCallback {
        void onPermissionsGranted(Set<String> permissions);

        void onPermissionsDenied(Set<String> permissions);

        /** The log-in was cancelled or could not be handled. */
        void onProcessingError();

        void onFacebookError(String message);

        /** Facebook's log-in is done: the app's sign-in with it comes next. */
        void onLoginSuccess(FacebookUser user);

        /** The app refused the Facebook sign-in. */
        void onAccountError(String message);

        /** The app's sign-in failed otherwise (no connection); the message may be empty. */
        void onSignInError(String message);

        void onSignInSucceeded();

        void onNoAccountFound(FacebookUser user);
    }

    /** The Facebook user's id, name, email and picture. */
    public static class FacebookUser {
        private final JSONObject profile;

        FacebookUser(JSONObject profile) {
            // A missing profile becomes an empty object, so every getter returns null instead of
            // throwing.
            this.profile = profile != null ? profile : new JSONObject();
        }

        public String getId() {
            // The null fallback makes a missing key return null rather than "".
            return profile.optString("id", null);
        }

        public String getName() {
            return profile.optString("name", null);
        }

        public String getEmail() {
            return profile.optString("email", null);
        }

        public Uri getPicture() {
            // The URL sits at picture.data.url in the Graph answer; with no picture object the
            // result is null.
            String url = profile.optJSONObject("picture") != null
                    ? profile.optJSONObject("picture").optJSONObject("data").optString("url", null) : null;
            return url != null ? Uri.parse(url) : null;
        }
    }

    private final Activity activity;
    private final FacebookLoginCallback callback;
    private CallbackManager callbackManager;
    /**
     * Starts empty, so getId and getEmail give null until a Graph request succeeds; each
     * successful request replaces it.
     */
    private FacebookUser user = new FacebookUser(null);
    /**
     * Set when a round came back with denied permissions, so the next full grant reports
     * onPermissionsGranted instead of fetching the profile at once.
     */
    private boolean permissionsDenied;

    public FacebookHelper(Activity activity, FacebookLoginCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void initialize() {
        // The SDK is initialized once per process, while a new CallbackManager is made and
        // registered on every call.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
    }

    public void release() {
        if (callbackManager != null) {
            LoginManager.getInstance().unregisterCallback(callbackManager);
        }
    }

    public void login(Activity from) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An expired token counts as none: Facebook's log-in runs again, and its answer arrives
        // through onActivityResult.
        if (token == null || token.isExpired()) {
            LoginManager.getInstance().logInWithReadPermissions(from, PERMISSIONS);
        } else {
            // The email comes from the last fetched profile and is null if no profile was fetched
            // by this helper.
            new FacebookSignInTask(from, signInCallback, user.getEmail(), token.getToken()).execute();
        }
    }

    /** Goes on after the permissions were granted: the user's profile, then onLoginSuccess. */
    public void retryLogin() {
        // Uses the current token, so it has to follow a log-in that produced one.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject profile, GraphResponse response) {
                if (response.getError() != null) {
                    callback.onFacebookError(response.getError().getErrorMessage());
                } else {
                    user = new FacebookUser(profile);
                    callback.onLoginSuccess(user);
                }
            }
        });
        Bundle fields = new Bundle();
        // Limits the Graph me request to the fields FacebookUser reads.
        fields.putString("fields", "id,name,email,picture");
        request.setParameters(fields);
        // Runs asynchronously; onCompleted fires later with either the profile or an error.
        request.executeAsync();
    }

    public String getFacebookId() {
        return user.getId();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private final FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult result) {
            Set<String> denied = result.getRecentlyDeniedPermissions();
            // Any denied permission sets the flag and reports the denied set. A full grant after
            // an earlier denial clears the flag and reports the grants, and the caller goes on
            // through continueFacebookLogin. A full grant in the first round fetches the profile
            // straight away.
            if (!denied.isEmpty()) {
                permissionsDenied = true;
                callback.onPermissionsDenied(denied);
            } else if (permissionsDenied) {
                permissionsDenied = false;
                callback.onPermissionsGranted(result.getRecentlyGrantedPermissions());
            } else {
                retryLogin();
            }
        }

        @Override
        public void onCancel() {
            // A cancelled log-in is reported the same way as a processing error.
            callback.onProcessingError();
        }

        @Override
        public void onError(FacebookException error) {
            callback.onFacebookError(error.getMessage());
        }
    };

    private final BackgroundTask.BackgroundTaskCallback<LoginTask.Result> signInCallback = new BackgroundTask.BackgroundTaskCallback<LoginTask.Result>() {
        @Override
        public void onBackgroundTaskResult(LoginTask.Result result) {
            // The LoginTask.Result is not passed on; only the success is signalled.
            callback.onSignInSucceeded();
        }

        @Override
        public void onBackgroundTaskError(Exception error) {
            // The outcome is sorted by ApiException status. NOT_FOUND means no account has this
            // Facebook user, and the stored profile is handed on for sign-up. Any other status
            // except ERROR is a refusal by the app. ERROR, and any exception that is not an
            // ApiException, is a general sign-in error.
            if (error instanceof ApiException && ((ApiException) error).getStatus() == ErrorType.NOT_FOUND) {
                callback.onNoAccountFound(user);
            } else if (error instanceof ApiException && ((ApiException) error).getStatus() != ErrorType.ERROR) {
                callback.onAccountError(error.getMessage());
            } else {
                callback.onSignInError(error.getMessage());
            }
        }

        @Override
        public void onBackgroundTaskCancelled() {
        }
    };
}
