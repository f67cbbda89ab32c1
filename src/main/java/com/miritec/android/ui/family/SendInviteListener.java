/*
 * Routes taps on either of the invite form's send buttons to the activity's
 * InviteHelper.sendInvite.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The invite form's send buttons (in the top bar and below the form).
 */
class SendInviteListener implements View.OnClickListener {
    private final AddFamilyActivity activity;

    SendInviteListener(AddFamilyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.inviteHelper.sendInvite();
    }
}
