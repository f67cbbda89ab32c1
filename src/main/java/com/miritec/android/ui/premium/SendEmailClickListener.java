/*
 * Leaves building and sending the message to the activity's sendEmail, which is called on every
 * tap.
 */
package com.miritec.android.ui.premium;

import android.view.View;

/** "Send now": hands the message to a mail app. */
class SendEmailClickListener implements View.OnClickListener {
    private final EmailSupportActivity activity;

    SendEmailClickListener(EmailSupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.sendEmail();
    }
}
