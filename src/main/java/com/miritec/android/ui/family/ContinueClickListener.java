/*
 * Passes a tap on the phone chooser's continue button to the activity's helper, which checks the
 * phone number and sends the invitation.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The phone chooser's continue button.
 */
class ContinueClickListener implements View.OnClickListener {
    private final ChoosePhoneActivity activity;

    ContinueClickListener(ChoosePhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.helper.sendInvite();
    }
}
