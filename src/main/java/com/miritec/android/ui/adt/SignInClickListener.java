/*
 * Checks the login form, then starts the login activity's LoginTask with the credentials joined as
 * name:password.
 */
package com.miritec.android.ui.adt;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.belroria.android.c.R;

/**
 * Signs in with the name and password typed; both are needed.
 */
class SignInClickListener implements View.OnClickListener {
    private final ADTLoginActivity activity;

    SignInClickListener(ADTLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only the name is trimmed; the password is sent as typed, spaces included. If either is
        // empty, a toast is shown and no login starts.
        String name = activity.usernameInput.getText().toString().trim();
        String password = activity.passwordInput.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            Toast.makeText(activity, R.string.enter_name_and_password, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.new LoginTask().execute(name + ":" + password);
    }
}
