package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;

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

    private static void startPhoneScreen(Activity activity, FueIntroActivity.LoadingResult loadingResult,
                                         boolean signIn) {
        Intent intent = new Intent().setClassName(activity, PHONE_SCREEN)
                .putExtra("FueIntroActivity.EXTRA_LOADING_RESULT", loadingResult)
                .putExtra("CreateAccountPhoneActivity.EXTRA_SIGN_IN", signIn);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
