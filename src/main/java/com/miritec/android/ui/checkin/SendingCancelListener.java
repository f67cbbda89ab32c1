/*
 * Removes the pending timeout from the logo view's queue before finishing, so
 * SendingTimeoutRunnable cannot open the failure screen after the user has left.
 */
package com.miritec.android.ui.checkin;

import android.view.View;

/** Leaves the progress screen; whatever answer comes later shows nothing. */
class SendingCancelListener implements View.OnClickListener {
    private final SendingAlert alert;

    SendingCancelListener(SendingAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.animatedLogo.removeCallbacks(alert.timeoutTask);
        alert.finish();
    }
}
