/*
 * Opens the expiry picker whenever the expiry field gains focus, by running a new
 * ExpireClickListener; losing focus does nothing.
 */
package com.miritec.android.ui.gpscheckout;

import android.view.View;

/** Focusing the expiry field opens the picker, as a tap does. */
class ExpireFocusListener implements View.OnFocusChangeListener {
    private final GpsCheckoutActivity activity;

    ExpireFocusListener(GpsCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            new ExpireClickListener(activity).onClick(v);
        }
    }
}
