/*
 * On tap, hands the password-reset address from the string resources to whichever app handles
 * ACTION_VIEW. The login screen stays open beneath it.
 */
package com.miritec.android.ui.adt;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belroria.android.c.R;

/**
 * Opens the security system provider's password page in the browser.
 */
class ForgotPasswordClickListener implements View.OnClickListener {
    private final ADTLoginActivity activity;

    ForgotPasswordClickListener(ADTLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.adt_forgot_password_url))));
    }
}
