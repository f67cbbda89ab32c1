/*
 * Passes a tap on the resend form's "no smartphone" option to ResendInviteActivity's
 * selectNoSmartphoneOption.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The resend form's "no smartphone" option.
 */
class NoSmartphoneClickListener implements View.OnClickListener {
    private final ResendInviteActivity activity;

    NoSmartphoneClickListener(ResendInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectNoSmartphoneOption();
    }
}
