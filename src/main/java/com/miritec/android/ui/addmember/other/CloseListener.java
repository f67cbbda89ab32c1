/*
 * Cancels the wait for a location by clearing the alert's locating flag and then handing off to
 * the alert's closeReceiver.
 */
package com.miritec.android.ui.addmember.other;

import android.view.View;

/** Stops waiting for the member's location and closes. */
class CloseListener implements View.OnClickListener {
    private final LocateUserAlert alert;

    CloseListener(LocateUserAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        // LocateTask.onPostExecute also clears this flag, so the flag ends up false on either
        // path.
        alert.locating = false;
        alert.closeReceiver();
    }
}
