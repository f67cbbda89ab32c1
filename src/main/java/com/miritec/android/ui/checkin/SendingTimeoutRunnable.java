/*
 * Runs on the logo view's handler once TIMEOUT_MS has passed after SendingTask's delay; if no
 * answer arrived and the alert is still up, it marks the request done and opens FailedSentAlert.
 */
package com.miritec.android.ui.checkin;

/** No answer in time: the check-in counts as failed. */
class SendingTimeoutRunnable implements Runnable {
    /** How long the screen waits for the answer. */
    static final long TIMEOUT_MS = 30000L;

    private final SendingAlert alert;

    SendingTimeoutRunnable(SendingAlert alert) {
        this.alert = alert;
    }

    @Override
    public void run() {
        if (!alert.isRequestDone && !alert.isFinishing()) {
            alert.isRequestDone = true;
            alert.startActivity(alert.createIntent(FailedSentAlert.class));
            alert.finish();
        }
    }
}
