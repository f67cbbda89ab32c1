/*
 * Handles the buttons of the order-by-phone dialog. Only the positive button acts, starting the
 * call intent built by InstantUpdateDialog; any other button does nothing here.
 */
package com.miritec.android.ui.advisor;

import android.content.DialogInterface;

import com.miritec.android.ui.instantupdate.InstantUpdateDialog;

/** "Call" in the order-by-phone dialog opens the dialer on the sales line. */
class ActivationDialogListener implements DialogInterface.OnClickListener {
    private final AdvisorActivationActivity activity;

    ActivationDialogListener(AdvisorActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.startActivity(InstantUpdateDialog.createCallIntent(activity));
        }
    }
}
