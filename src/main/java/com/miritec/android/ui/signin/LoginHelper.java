/*
 * Reads the email field's text without trimming and hands it, with the intro activity, to the reg
 * package's LoginHelper.lookUp, which does the lookup.
 */
package com.miritec.android.ui.signin;

import android.widget.EditText;

import com.miritec.android.res.Ids;

/**
 * The intro's sign-in: looks the typed email up as the login screen does (password for a known
 * account, sign-up for a new one).
 */
class LoginHelper {
    private final IntroActivity activity;

    LoginHelper(IntroActivity activity) {
        this.activity = activity;
    }

    void continueLogin() {
        // The fully qualified name is needed because this class has the same simple name.
        com.miritec.android.ui.reg.LoginHelper.lookUp(activity, ((EditText) activity.findViewById(Ids.txt_email)).getText().toString());
    }
}
