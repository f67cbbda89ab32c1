/*
 * Opens the device checkout screen for a result under request code 104, using an intent built by
 * the offer screen.
 */
package com.miritec.android.ui.gpscheckout;

import android.view.View;

/** "Buy": opens the checkout (request 104). */
class BuyClickListener implements View.OnClickListener {
    private final GpsBuyActivity activity;

    BuyClickListener(GpsBuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(activity.createIntent(GpsCheckoutActivity.class), 104);
    }
}
