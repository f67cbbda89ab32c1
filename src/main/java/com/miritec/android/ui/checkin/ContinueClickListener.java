/*
 * Starts the NEXT_DIALOG intent carried in this alert's own intent when there is one, then
 * finishes the alert either way; without the extra the button only closes it.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.view.View;

/** Goes on to the dialog the message stood before. */
class ContinueClickListener implements View.OnClickListener {
    private final PreCheckinAlert alert;

    ContinueClickListener(PreCheckinAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        Intent next = alert.getIntent().getParcelableExtra("com.miritec.ui.NEXT_DIALOG");
        if (next != null) {
            alert.startActivity(next);
        }
        alert.finish();
    }
}
