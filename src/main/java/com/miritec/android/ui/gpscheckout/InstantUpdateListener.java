/*
 * Handles the order-by-phone dialog's buttons. Only the positive button acts, starting the call
 * intent built by InstantUpdateDialog; any other button just lets the dialog close.
 */
package com.miritec.android.ui.gpscheckout;

import android.content.DialogInterface;

import com.miritec.android.ui.instantupdate.InstantUpdateDialog;

/** "Call" in the order-by-phone dialog opens the dialer on the sales line. */
class InstantUpdateListener implements DialogInterface.OnClickListener {
    private final GpsCheckoutActivity activity;

    InstantUpdateListener(GpsCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.startActivity(InstantUpdateDialog.createCallIntent(activity));
        }
    }
}
