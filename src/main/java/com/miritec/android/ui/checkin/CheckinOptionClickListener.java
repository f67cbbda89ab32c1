/*
 * The PANIC row starts CountingAlert with status type 2; any other row builds the SendingAlert
 * intent with status type 1 and nests it in PreCheckinAlert's intent as NEXT_DIALOG, for
 * ContinueClickListener to start later.
 */
package com.miritec.android.ui.checkin;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * The chosen answer: a check-in goes through the pre-check-in message, then the sending screen; a
 * panic alert through the countdown (status type 2).
 */
class CheckinOptionClickListener implements DialogInterface.OnClickListener {
    private final CheckinSelectActivity activity;

    CheckinOptionClickListener(CheckinSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every row other than PANIC, not only CHECK_IN, is taken as a check-in.
        if (which == CheckinOptionsAdapter.PANIC) {
            activity.startActivity(activity.createIntent(CountingAlert.class).putExtra("com.life369.ui.STATUS_TYPE", 2));
        } else {
            Intent sending = activity.createIntent(SendingAlert.class).putExtra("com.life369.ui.STATUS_TYPE", 1);
            activity.startActivity(activity.createIntent(PreCheckinAlert.class)
                    .putExtra("com.life369.ui.STATUS_TYPE", 1).putExtra("com.miritec.ui.NEXT_DIALOG", sending));
        }
    }
}
