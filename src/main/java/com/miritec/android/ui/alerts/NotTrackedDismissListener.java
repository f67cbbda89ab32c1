/*
 * Finishes the hosting alert whenever its dialog is dismissed, whether by a button, back press or
 * outside touch, so no empty activity remains behind.
 */
package com.miritec.android.ui.alerts;

import android.content.DialogInterface;

/** The screen only hosts the dialog: it closes with it. */
class NotTrackedDismissListener implements DialogInterface.OnDismissListener {
    private final FamilyMemberNotTrackedAlert alert;

    NotTrackedDismissListener(FamilyMemberNotTrackedAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        alert.finish();
    }
}
