/*
 * Every editor action in the password field logs in, whatever the actionId or key event. Returning
 * true marks the action as handled by this listener.
 */
package com.miritec.android.ui.reg;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action key in the password field logs in.
 */
class PasswordEditorActionListener implements TextView.OnEditorActionListener {
    private final PasswordActivity activity;

    PasswordEditorActionListener(PasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.presenter.login();
        return true;
    }
}
