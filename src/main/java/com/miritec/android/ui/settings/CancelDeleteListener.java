/*
 * Finishes the delete-account screen without any API call or result being set, so the account
 * stays untouched.
 */
package com.miritec.android.ui.settings;

import android.view.View;

/**
 * The delete-account screen's "go back": keeps the account.
 */
class CancelDeleteListener implements View.OnClickListener {
    private final DeleteAccountActivity activity;

    CancelDeleteListener(DeleteAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
