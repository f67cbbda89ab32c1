/*
 * Registers itself on the alert when constructed, so ChatUpdateReceiver can check whether it has
 * FINISHED; the two meet through isRequestDone and pendingIntent, and whichever runs last calls
 * showResult.
 */
package com.miritec.android.ui.checkin;

import android.os.AsyncTask;
import android.os.SystemClock;

/**
 * Keeps the progress screen up for at least its delay while the logo animates; then shows the
 * answer if it is in, else starts waiting for it (SendingTimeoutRunnable).
 */
class SendingTask extends AsyncTask<Void, Void, Void> {
    private final SendingAlert alert;

    SendingTask(SendingAlert alert) {
        this.alert = alert;
        alert.sendingTask = this;
    }

    @Override
    protected void onPreExecute() {
        alert.logoAnimation.start();
    }

    @Override
    protected Void doInBackground(Void... params) {
        SystemClock.sleep(alert.delayMs);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (alert.isRequestDone) {
            showResult(alert);
        } else {
            // No answer yet: the timeout is scheduled on the logo view's handler, and a later
            // broadcast still calls showResult, which removes it.
            alert.animatedLogo.postDelayed(alert.timeoutTask, SendingTimeoutRunnable.TIMEOUT_MS);
        }
    }

    /** Opens the answer's screen in place of the progress screen. */
    static void showResult(SendingAlert alert) {
        // pendingIntent is set only by a broadcast, so after a timeout, or once the alert is
        // finishing, nothing is shown.
        if (alert.pendingIntent != null && !alert.isFinishing()) {
            alert.animatedLogo.removeCallbacks(alert.timeoutTask);
            alert.startActivity(alert.pendingIntent);
            alert.finish();
        }
    }
}
