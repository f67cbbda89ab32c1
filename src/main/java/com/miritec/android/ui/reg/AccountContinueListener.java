/*
 * Routes the tap to contactRecommender.createAccount on the activity, the same call that the
 * password field's keyboard action makes.
 */
package com.miritec.android.ui.reg;

import android.view.View;

/**
 * The sign-up form's continue button.
 */
class AccountContinueListener implements View.OnClickListener {
    private final CreateAccountActivity activity;

    AccountContinueListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.contactRecommender.createAccount();
    }
}
