/*
 * Passes a tap on the resend form's "has a smartphone" option to ResendInviteActivity's
 * selectSmartphoneOption.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The resend form's "has a smartphone" option.
 */
class SmartphoneClickListener implements View.OnClickListener {
    private final ResendInviteActivity activity;

    SmartphoneClickListener(ResendInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectSmartphoneOption();
    }
}
