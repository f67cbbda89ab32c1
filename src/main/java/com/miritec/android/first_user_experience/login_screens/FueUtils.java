package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Entry points of the first-use flow: the intro, sign-in and sign-up.
 */
public final class FueUtils {
    /**
     * The phone number screen that both sign-in and sign-up start with. It is started by name: it
     * joins the build with the sign-up screens.
     */
    private static final String PHONE_SCREEN =
            "com.miritec.android.first_user_experience.login_screens.CreateAccountPhoneActivity";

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

    public static void startLogin(Activity activity, FueIntroActivity.LoadingResult loadingResult) {
        startPhoneScreen(activity, loadingResult, true);
    }

    /** The country code, number and email prefill the new account's profile when given. */
    public static void startSignUp(Activity activity, FueIntroActivity.LoadingResult loadingResult,
                                   int countryCode, String nationalNumber, String email) {
        startPhoneScreen(activity, loadingResult, false);
    }

    /** Asks the API to send the email's owner a way to reset the password; a toast tells the outcome. */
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

    private static void sendForgotPassword(Activity activity, final Map<String, String> params) {
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    Response<Void> response = Life360Platform.getInterfaceNoLocationData(context)
                            .sendForgotPasswordRequest(params).execute();
                    return response.isSuccessful() ? context.getString(R.string.forgot_password_sent)
                            : Life360Platform.getErrorMessage(context, response);
                } catch (IOException e) {
                    return context.getString(R.string.server_fail);
                }
            }

            @Override
            protected void onPostExecute(String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    private static void startPhoneScreen(Activity activity, FueIntroActivity.LoadingResult loadingResult,
                                         boolean signIn) {
        Intent intent = new Intent().setClassName(activity, PHONE_SCREEN)
                .putExtra("FueIntroActivity.EXTRA_LOADING_RESULT", loadingResult)
                .putExtra("CreateAccountPhoneActivity.EXTRA_SIGN_IN", signIn);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
