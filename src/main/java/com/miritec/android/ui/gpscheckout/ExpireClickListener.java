/*
 * Opens DatePickerAlert for a result under the activity's expireRequestCode. The chosen month and
 * year come back to the activity, which fills expMonth and expYear.
 */
package com.miritec.android.ui.gpscheckout;

import android.content.Intent;
import android.view.View;

import com.miritec.android.premium.DatePickerAlert;

/** The expiry date is picked, not typed: opens the month and year picker. */
class ExpireClickListener implements View.OnClickListener {
    private final GpsCheckoutActivity activity;

    ExpireClickListener(GpsCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The request code is read from the activity, so its result handler decides which code to
        // expect.
        activity.startActivityForResult(new Intent(activity, DatePickerAlert.class), activity.expireRequestCode);
    }
}
