/*
 * Passes the switch state straight to the presenter, which reads it only when the order is
 * submitted, so toggling sends nothing by itself.
 */
package com.miritec.android.ui.premium;

import android.widget.CompoundButton;

/** The plan toggle: on, monthly; off, yearly. */
class PremiumToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final PremiumCheckoutActivity activity;

    PremiumToggleListener(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.presenter.setMonthly(isChecked);
    }
}
