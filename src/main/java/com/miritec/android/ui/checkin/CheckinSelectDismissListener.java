/*
 * Finishes CheckinSelectActivity on any dismissal of its dialog, so the host does not stay in the
 * back stack once the choice is made or abandoned.
 */
package com.miritec.android.ui.checkin;

import android.content.DialogInterface;

/** The screen only hosts the choice: it closes with the dialog. */
class CheckinSelectDismissListener implements DialogInterface.OnDismissListener {
    private final CheckinSelectActivity activity;

    CheckinSelectDismissListener(CheckinSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
