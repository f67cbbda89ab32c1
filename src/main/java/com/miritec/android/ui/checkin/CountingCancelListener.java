/*
 * Stops the countdown and finishes CountingAlert.
 */
package com.miritec.android.ui.checkin;

import android.view.View;

/** Backs out of the countdown: nothing is sent. */
class CountingCancelListener implements View.OnClickListener {
    private final CountingAlert alert;

    CountingCancelListener(CountingAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        // The listener is cleared before cancel because cancelling a running animation calls
        // onAnimationEnd, which would otherwise start SendingAlert.
        alert.fadeAnimation.setAnimationListener(null);
        alert.fadeAnimation.cancel();
        alert.finish();
    }
}
