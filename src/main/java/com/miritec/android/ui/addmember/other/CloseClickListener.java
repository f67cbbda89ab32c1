/*
 * Finishes whichever activity it was given on click, so any alert screen can use it as its close
 * button.
 */
package com.miritec.android.ui.addmember.other;

import android.app.Activity;
import android.view.View;

/** Closes the alert. */
class CloseClickListener implements View.OnClickListener {
    private final Activity alert;

    CloseClickListener(Activity alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.finish();
    }
}
