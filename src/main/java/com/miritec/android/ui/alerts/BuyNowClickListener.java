/*
 * Starts the checkout with FLAG_ACTIVITY_FORWARD_RESULT and then finishes this alert, so the
 * checkout's result goes straight to the activity that opened the alert.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.view.View;

import com.miritec.android.ui.gpscheckout.GpsCheckoutActivity;

/**
 * "Buy now": goes on to the device checkout; its result goes to whoever opened these details.
 */
class BuyNowClickListener implements View.OnClickListener {
    private final GpsDetailsAlert alert;

    BuyNowClickListener(GpsDetailsAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        // The forward flag works here only because this is a plain startActivity; the alert must
        // not also expect a result itself.
        alert.startActivity(alert.createIntent(GpsCheckoutActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        alert.finish();
    }
}
