/*
 * Starts ForgotPasswordActivity and copies the identifier that this screen received under
 * EMAIL_OR_ID into the reset screen's EMAIL extra.
 */
package com.miritec.android.ui.reg;

import android.content.Intent;
import android.view.View;

import com.miritec.android.ui.signin.ForgotPasswordActivity;

/**
 * The password screen's "forgot password" link: opens the reset screen with the login's email.
 */
class ForgotPasswordListener implements View.OnClickListener {
    private final PasswordActivity activity;

    ForgotPasswordListener(PasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent reset = new Intent(activity, ForgotPasswordActivity.class);
        // The value can be a phone number rather than an email, because LoginHelper forwards
        // whatever was typed; it is null when the extra is absent.
        reset.putExtra("com.miritec.ui.EMAIL", activity.getIntent().getStringExtra("com.miritec.ui.EMAIL_OR_ID"));
        activity.startActivity(reset);
    }
}
