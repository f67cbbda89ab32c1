/*
 * Checks the trimmed email, then hands it to InviteFoundHelper.mailSignInLink with a Runnable that
 * shows forgot_password_sent and closes the screen.
 */
package com.miritec.android.ui.signin;

import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.res.Strings;
import com.miritec.android.ui.reg.InviteFoundHelper;

/**
 * The reset screen's work: asks the API to mail a password reset to the typed email; on success
 * says so and closes, else shows the server's message.
 */
class PasswordResetPresenter {
    private final ForgotPasswordActivity activity;

    PasswordResetPresenter(ForgotPasswordActivity activity) {
        this.activity = activity;
    }

    void submit() {
        String email = activity.emailField.getText().toString().trim();
        // An empty or all-space email stops here with the reg_enter_email toast, and no request is
        // made.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(activity, Strings.reg_enter_email, Toast.LENGTH_LONG).show();
            return;
        }
        // When the Runnable runs is left to mailSignInLink.
        InviteFoundHelper.mailSignInLink(activity, email, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, Strings.forgot_password_sent, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });
    }
}
