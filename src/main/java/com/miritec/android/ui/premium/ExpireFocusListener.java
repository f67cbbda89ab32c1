/*
 * Acts only when focus is gained, not lost. It calls the same presenter method as
 * ExpireClickListener, so the same dialog appears whichever way the field is reached.
 */
package com.miritec.android.ui.premium;

import android.view.View;

/** Focusing the expiry field opens the picker, as a tap does. */
class ExpireFocusListener implements View.OnFocusChangeListener {
    private final PremiumCheckoutActivity activity;

    ExpireFocusListener(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.presenter.pickExpiry();
        }
    }
}
