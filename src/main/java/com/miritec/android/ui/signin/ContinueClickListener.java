/*
 * Passes the click to the activity's loginHelper.continueLogin, which looks up the typed email.
 */
package com.miritec.android.ui.signin;

import android.view.View;

/**
 * The intro's continue button, after the email.
 */
class ContinueClickListener implements View.OnClickListener {
    private final IntroActivity activity;

    ContinueClickListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loginHelper.continueLogin();
    }
}
