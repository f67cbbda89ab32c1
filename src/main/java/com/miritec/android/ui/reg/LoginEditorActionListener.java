/*
 * Every editor action connects, whatever the actionId or key event. Returning true tells the
 * TextView that the action was handled.
 */
package com.miritec.android.ui.reg;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action key in the login screen's id field connects.
 */
class LoginEditorActionListener implements TextView.OnEditorActionListener {
    private final LoginActivity activity;

    LoginEditorActionListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.presenter.connect();
        return true;
    }
}
