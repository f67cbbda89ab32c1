/*
 * Finishes OtherPhoneInstantActivity whenever its dialog is dismissed, whether by a button, the
 * back key or code. That way the screen does not stay open empty.
 */
package com.miritec.android.ui.instantupdate;

import android.content.DialogInterface;

/** The screen only hosts the choice: it closes with it. */
class OtherPhoneDismissListener implements DialogInterface.OnDismissListener {
    private final OtherPhoneInstantActivity activity;

    OtherPhoneDismissListener(OtherPhoneInstantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
