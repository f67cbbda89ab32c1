/*
 * On tap, opens the no-updates-left premium screen from the success alert, using a plain intent
 * with no extras rather than the alert's createIntent.
 */
package com.miritec.android.ui.addmember.other;

import android.content.Intent;
import android.view.View;

import com.miritec.android.ui.premium.NoUpdatesLeftActivity;

/** The updates left: why they run out, and premium, which has no limit. */
class UpdatesClickListener implements View.OnClickListener {
    private final OtherPhoneSuccessAlert alert;

    UpdatesClickListener(OtherPhoneSuccessAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.startActivity(new Intent(alert, NoUpdatesLeftActivity.class));
    }
}
