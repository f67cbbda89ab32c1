/*
 * Sends the user back to the intro through FueUtils.startIntro, which handles the task and back
 * stack.
 */
package com.miritec.android.shared.base;

import android.app.Activity;

import com.miritec.android.first_user_experience.login_screens.FueUtils;

/**
 * Ways back to the start of the app.
 */
public final class LaunchUtils {

    private LaunchUtils() {
    }

    /** After logout or account deletion: the intro, as the only screen of a new task. */
    public static void startFueFromLaunch(Activity activity) {
        FueUtils.startIntro(activity);
    }
}
