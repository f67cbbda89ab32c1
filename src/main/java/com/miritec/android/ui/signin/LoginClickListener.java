/*
 * Starts LoginActivity with startActivityForResult and request code 1, which the intro's result
 * handling has to match.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.view.View;

import com.miritec.android.ui.reg.LoginActivity;

/**
 * The intro's login bar opens the login screen; its success closes the intro too.
 */
class LoginClickListener implements View.OnClickListener {
    private final IntroActivity activity;

    LoginClickListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 1);
    }
}
