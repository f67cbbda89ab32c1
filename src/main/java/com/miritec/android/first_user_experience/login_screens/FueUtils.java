/*
 * Static helpers that route the user through the first-use screens. Each start method builds a
 * UserProfileData from what is already known and launches the matching screen. The result handlers
 * choose between the main map and circle onboarding. Feature checks read Features flags for any
 * circle, and first-time checks and progress percentages are plain lookups. Forgot-password
 * requests run on a BackgroundTask and report through a toast.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.first_user_experience.fue_2_0.FirstUserExperience;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.first_user_experience.ui.OnboardingAddCircleOverviewActivity;
import com.miritec.android.invite.circle_codes.CircleCodeValidateActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.FirstTimeFlags;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Entry points of the first-use flow: the intro, sign-in and sign-up, the circle onboarding after
 * sign-up, and the sign-up screens' progress.
 */
public final class FueUtils {
    /** The sign-up screens in their order; the progress bar of each fills up to its share. */
    private static final List<Class<?>> SIGN_UP_STEPS = Arrays.<Class<?>>asList(CreateAccountPhoneActivity.class,
            CreateAccountPasswordActivity.class, CreateAccountEmailActivity.class, CreateAccountProfileActivity.class,
            CircleCodeValidateActivity.class);

    private FueUtils() {
    }

    /** The signed-out start: the intro, as the only screen of a new task. */
    public static void startIntro(Activity activity) {
        FueIntroCarouselActivity.launch(activity);
    }

    /** Whether the intro's main button reads "Sign up": in the multi-step account creation. */
    public static boolean shouldShowSignUp(Context context) {
        return Features.isEnabledForAnyCircle(context, Features.MULTI_STEP_CREATE_ACCOUNT);
    }

    /** Sign-in and sign-up with Facebook: the "facebookSignIn" flag. */
    public static boolean isFacebookLoginEnabled(Context context) {
        return Features.isEnabledForAnyCircle(context, Features.FEATURE_FACEBOOK_LOGIN);
    }

    public static void startLogin(Activity activity, FueIntroActivity.LoadingResult loadingResult) {
        // Sign-in starts from empty profile data; nothing from loadingResult is copied into it
        // here.
        CreateAccountPhoneActivity.launchSignIn(activity, loadingResult, new UserProfileData.Builder().build());
    }

    /** The country code, number and email prefill the new account's profile when given. */
    public static void startSignUp(Activity activity, FueIntroActivity.LoadingResult loadingResult,
                                   int countryCode, String nationalNumber, String email) {
        CreateAccountPhoneActivity.launchCreateAccount(activity, loadingResult, new UserProfileData.Builder()
                .withPhoneNumber(nationalNumber, countryCode).withEmail(email).build());
    }

    /** Sign-up with the phone number and password given at sign-in: the email step comes next. */
    public static void startCreateAccount(Activity activity, FueIntroActivity.LoadingResult loadingResult,
                                          int countryCode, String nationalNumber, String password) {
        CreateAccountEmailActivity.launchSignUp(activity, loadingResult, new UserProfileData.Builder()
                .withPhoneNumber(nationalNumber, countryCode).withPassword(password).build());
    }

    /** Sign-up of a Facebook user without an account: the phone step, with the Facebook data. */
    public static void launchFacebookSignUp(Activity activity, FueIntroActivity.LoadingResult loadingResult,
                                            String facebookToken, FacebookHelper.FacebookUser user) {
        // The Facebook profile's name, email and picture fill the profile; any of them may be
        // null, since FacebookUser returns null for missing fields.
        CreateAccountPhoneActivity.launchWithFacebookLogin(activity, loadingResult, new UserProfileData.Builder()
                .withFacebookToken(facebookToken).withName(user.getName()).withEmail(user.getEmail())
                .withPhotoUri(user.getPicture()).build());
    }

    /** The account is made: the circle onboarding (join with a code, or create a circle) comes next. */
    public static void finishOnboarding(Activity activity) {
        Analytics.track("fue-account-created");
        CircleCodeValidateActivity.launch(activity, true);
    }

    /** After the circle onboarding: the map once the user is in a circle, else creating one over the map. */
    public static void startNextScreen(Activity activity) {
        // Decided by hasCircles at the moment of the call.
        if (CircleManager.getInstance(activity).hasCircles()) {
            MainMapActivity.startMainMap(activity);
        } else {
            MainMapActivity.startWithIntent(activity, new Intent(activity, OnboardingAddCircleOverviewActivity.class));
        }
    }

    /** Signed in: the main map with the user's circles, or the circle onboarding for a user in none. */
    public static void handleLoginResult(Activity activity, LoginTask.Result result) {
        // circleCount comes from the sign-in result; e.g. 0 for a user in no circle leads to the
        // code entry screen.
        if (result.circleCount > 0) {
            MainMapActivity.startMainMap(activity);
        } else {
            CircleCodeValidateActivity.launch(activity, true);
        }
    }

    public static void recordSignIn(Context context) {
        Analytics.track("fue-sign-in");
    }

    /** Forgets the first-use progress of an earlier sign-in. */
    public static void clearFlowData(Context context) {
        FirstUserExperience.clear(context);
    }

    /** Whether the choice (an Analytics.Key value) is made for the first time on this install. */
    public static boolean isFirstTime(Context context, String key) {
        // Keys get the "fue-" prefix, so key "x" checks flag "fue-x", looked up in the INSTALL
        // scope.
        return !FirstTimeFlags.getInstance(context).isSet("fue-" + key, FirstTimeFlags.Scope.INSTALL);
    }

    public static void markSeen(Context context, String key) {
        // Uses the same "fue-" prefix as isFirstTime, so both name the same flag.
        FirstTimeFlags.getInstance(context).set("fue-" + key);
    }

    /** The share of the sign-up done once the screen is done, in percent. */
    public static int getProgress(Class<?> screen) {
        // indexOf compares classes by equality, and a screen missing from the list gets 0.
        int index = SIGN_UP_STEPS.indexOf(screen);
        // With the five steps listed, index 0 gives 20, index 2 gives 60 and the last gives 100.
        // Integer division rounds down for list sizes that do not divide 100.
        return index < 0 ? 0 : 100 * (index + 1) / SIGN_UP_STEPS.size();
    }

    /** The share done before the screen, where its progress bar starts. */
    public static int getPreviousProgress(Class<?> screen) {
        int index = SIGN_UP_STEPS.indexOf(screen);
        // This is one step behind getProgress: index 2 of five gives 40, so that screen's bar runs
        // from 40 to 60.
        return index < 0 ? 0 : 100 * index / SIGN_UP_STEPS.size();
    }

    public static void startForgotPasswordWithEmail(Activity activity, String email) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        sendForgotPassword(activity, params);
    }

    public static void startForgotPasswordWithPhone(Activity activity, String nationalNumber, int countryCode) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", nationalNumber);
        params.put("countryCode", String.valueOf(countryCode));
        sendForgotPassword(activity, params);
    }

    /** Asks the API to send the user a way to reset the password; a toast says how it went. */
    private static void sendForgotPassword(final Activity activity, final Map<String, String> params) {
        // The toast shows whatever string the task returns, success or failure, so the error and
        // cancel hooks have nothing to do.
        BackgroundTask.BackgroundTaskCallback<String> toast = new BackgroundTask.BackgroundTaskCallback<String>() {
            @Override
            public void onBackgroundTaskResult(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBackgroundTaskError(Exception error) {
            }

            @Override
            public void onBackgroundTaskCancelled() {
            }
        };
        new BackgroundTask<Void, String>(activity, true, toast) {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    // A non-2xx answer becomes the server's error message and a network failure
                    // the server_fail string, so every outcome reaches the toast as text.
                    Response<Void> response = Life360Platform.getInterfaceNoLocationData(activity)
                            .sendForgotPasswordRequest(params).execute();
                    return response.isSuccessful() ? activity.getString(R.string.password_reset_sent)
                            : Life360Platform.getErrorMessage(activity, response);
                } catch (IOException e) {
                    return activity.getString(R.string.server_fail);
                }
            }
        }.execute();
    }
}
