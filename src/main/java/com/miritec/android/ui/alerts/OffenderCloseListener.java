/*
 * Finishes OffenderAlert on click; no result is set and nothing else is started.
 */
package com.miritec.android.ui.alerts;

import android.view.View;

/** Closes the offender's details. */
class OffenderCloseListener implements View.OnClickListener {
    private final OffenderAlert alert;

    OffenderCloseListener(OffenderAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.finish();
    }
}
