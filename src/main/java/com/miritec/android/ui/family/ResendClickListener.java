/*
 * Sends taps on either of the resend form's send buttons to its ResendInviteHelper's resend.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The resend form's send buttons (in the top bar and below the form).
 */
class ResendClickListener implements View.OnClickListener {
    private final ResendInviteActivity activity;

    ResendClickListener(ResendInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.inviteHelper.resend();
    }
}
