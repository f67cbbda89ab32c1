/*
 * Any editor action, whatever its id, calls continueLogin.
 */
package com.miritec.android.ui.signin;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action key in the intro's email field continues.
 */
class EmailEditorActionListener implements TextView.OnEditorActionListener {
    private final IntroActivity activity;

    EmailEditorActionListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.loginHelper.continueLogin();
        // Returning true consumes the action, so the keyboard does not handle it further.
        return true;
    }
}
