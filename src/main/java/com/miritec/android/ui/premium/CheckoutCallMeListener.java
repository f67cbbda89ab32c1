/*
 * Acts only on the dialog's positive button, starting the request intent that the call-me dialog
 * builds for the "premium" topic. The cast requires this listener to be set only on an
 * InstantUpdateCallMeDialog.
 */
package com.miritec.android.ui.premium;

import android.content.DialogInterface;

import com.miritec.android.ui.instantupdate.InstantUpdateCallMeDialog;

/** "Call me": asks sales, by email, to call back about premium. */
class CheckoutCallMeListener implements DialogInterface.OnClickListener {
    private final PremiumCheckoutActivity activity;

    CheckoutCallMeListener(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.startActivity(((InstantUpdateCallMeDialog) dialog).createRequestIntent("premium"));
        }
    }
}
