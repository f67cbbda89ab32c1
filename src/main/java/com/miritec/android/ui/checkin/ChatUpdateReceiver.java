/*
 * Stores the result screen's intent in the alert and marks the request done; the result is shown
 * at once only if SendingTask has already finished, otherwise SendingTask shows it when its delay
 * ends.
 */
package com.miritec.android.ui.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Hears whether the check-in or panic went out, and picks the screen that says so; it shows once
 * the progress screen has been up for its minimum time (SendingTask).
 */
class ChatUpdateReceiver extends BroadcastReceiver {
    private final SendingAlert alert;

    ChatUpdateReceiver(SendingAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Once a result or the timeout has set isRequestDone, later broadcasts are ignored, so the
        // first answer wins.
        if (action == null || alert.isRequestDone) {
            return;
        }
        // Actions are matched by suffix, so any prefix in front of the sent or failed name is
        // accepted; other actions return without marking anything.
        if (action.endsWith("com.miritec.service.MESSAGE_SENT")) {
            alert.pendingIntent = alert.createIntent(SuccessSentAlert.class);
        } else if (action.endsWith("com.miritec.service.MESSAGE_FAILED")) {
            alert.pendingIntent = alert.createIntent(FailedSentAlert.class);
        } else {
            return;
        }
        alert.isRequestDone = true;
        if (alert.sendingTask != null && alert.sendingTask.getStatus() == AsyncTask.Status.FINISHED) {
            SendingTask.showResult(alert);
        }
    }
}
