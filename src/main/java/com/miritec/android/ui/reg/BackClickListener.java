/*
 * Sends the form's own back button through onBackPressed, so it behaves exactly like the system
 * back key, including any override in CreateAccountActivity.
 */
package com.miritec.android.ui.reg;

import android.view.View;

/**
 * The sign-up form's back button: as the system's back.
 */
class BackClickListener implements View.OnClickListener {
    private final CreateAccountActivity activity;

    BackClickListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
