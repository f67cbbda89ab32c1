/*
 * Starts a new SendingAlert from this alert's createIntent and finishes, so the retry goes through
 * the progress screen and its timeout again.
 */
package com.miritec.android.ui.checkin;

import android.view.View;

/** Sends the same check-in or panic again. */
class TryAgainListener implements View.OnClickListener {
    private final FailedSentAlert alert;

    TryAgainListener(FailedSentAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.startActivity(alert.createIntent(SendingAlert.class));
        alert.finish();
    }
}
