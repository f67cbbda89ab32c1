/*
 * Delegates the login button to the activity's presenter through login; the listener holds only
 * the activity.
 */
package com.miritec.android.ui.reg;

import android.view.View;

/**
 * The password screen's login button.
 */
class PasswordLoginListener implements View.OnClickListener {
    private final PasswordActivity activity;

    PasswordLoginListener(PasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.presenter.login();
    }
}
