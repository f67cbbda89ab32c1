/*
 * Finishes FailedSentAlert without retrying; unlike TryAgainListener it starts no new
 * SendingAlert, so nothing more is sent.
 */
package com.miritec.android.ui.checkin;

import android.view.View;

/** Gives up on the check-in. */
class FailedCancelListener implements View.OnClickListener {
    private final FailedSentAlert alert;

    FailedCancelListener(FailedSentAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.finish();
    }
}
