/*
 * Opens a new locate alert, then finishes this one, so going back does not return to the failure
 * screen.
 */
package com.miritec.android.ui.addmember.other;

import android.view.View;

/** Tries to locate the member again. */
class TryAgainClickListener implements View.OnClickListener {
    private final CouldNotLocateAlert alert;

    TryAgainClickListener(CouldNotLocateAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.startActivity(alert.createIntent(LocateUserAlert.class));
        alert.finish();
    }
}
