/*
 * Passes a tap on the checkout's continue button to its CheckoutHelper, which validates the form
 * and places the order.
 */
package com.miritec.android.ui.gpscheckout;

import android.view.View;

/** "Continue": places the order. */
class ContinueClickListener implements View.OnClickListener {
    private final GpsCheckoutActivity activity;

    ContinueClickListener(GpsCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.checkoutHelper.checkout();
    }
}
