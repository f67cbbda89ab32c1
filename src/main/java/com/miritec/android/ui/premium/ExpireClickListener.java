/*
 * Hands a tap on the expiry field to the presenter, which shows the month-year dialog and writes
 * the picked value back into the field.
 */
package com.miritec.android.ui.premium;

import android.view.View;

/** The card's expiry is picked, as month and year. */
class ExpireClickListener implements View.OnClickListener {
    private final PremiumCheckoutActivity activity;

    ExpireClickListener(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.presenter.pickExpiry();
    }
}
