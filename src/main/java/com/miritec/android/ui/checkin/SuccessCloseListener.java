/*
 * Finishes SuccessSentAlert; no result is set and nothing else is started.
 */
package com.miritec.android.ui.checkin;

import android.view.View;

/** Closes the confirmation. */
class SuccessCloseListener implements View.OnClickListener {
    private final SuccessSentAlert alert;

    SuccessCloseListener(SuccessSentAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.finish();
    }
}
