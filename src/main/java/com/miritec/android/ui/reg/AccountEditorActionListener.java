/*
 * Calls createAccount for any editor action and always returns true, consuming the event so the
 * keyboard's default action does not follow.
 */
package com.miritec.android.ui.reg;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action key in the sign-up form's password field signs up.
 */
class AccountEditorActionListener implements TextView.OnEditorActionListener {
    private final CreateAccountActivity activity;

    AccountEditorActionListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.contactRecommender.createAccount();
        return true;
    }
}
