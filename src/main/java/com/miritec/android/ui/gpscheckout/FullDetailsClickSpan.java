/*
 * A clickable text span that opens GpsDetailsAlert for a result under 104, the same code the buy
 * button uses for the checkout.
 */
package com.miritec.android.ui.gpscheckout;

import android.text.style.ClickableSpan;
import android.view.View;

import com.miritec.android.ui.alerts.GpsDetailsAlert;

/** "Full Details": the device's details, whose buy button leads to the checkout (request 104). */
class FullDetailsClickSpan extends ClickableSpan {
    private final GpsBuyActivity activity;

    FullDetailsClickSpan(GpsBuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        activity.startActivityForResult(activity.createIntent(GpsDetailsAlert.class), 104);
    }
}
