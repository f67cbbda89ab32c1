/*
 * Starts ACTION_DIAL with a fixed tel: URI, which opens the dialer with the number filled in but
 * leaves placing the call to the user.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** After a panic alert: opens the dialer on the emergency number. */
class CallPoliceListener implements View.OnClickListener {
    private final SuccessSentAlert alert;

    CallPoliceListener(SuccessSentAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:911")));
    }
}
