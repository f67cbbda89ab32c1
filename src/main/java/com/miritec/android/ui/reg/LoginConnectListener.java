/*
 * Delegates the connect button to the activity's presenter through connect; the listener holds
 * only the activity.
 */
package com.miritec.android.ui.reg;

import android.view.View;

/**
 * The login screen's connect button.
 */
class LoginConnectListener implements View.OnClickListener {
    private final LoginActivity activity;

    LoginConnectListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.presenter.connect();
    }
}
