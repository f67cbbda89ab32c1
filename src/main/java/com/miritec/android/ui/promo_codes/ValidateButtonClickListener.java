/*
 * Calls the activity's redeemPromoCode, the same method the keyboard's done and go actions use, so
 * the button and the keyboard behave alike.
 */
package com.miritec.android.ui.promo_codes;

import android.view.View;

/**
 * The redeem button.
 */
class ValidateButtonClickListener implements View.OnClickListener {
    private final PromoCodeEntryActivity activity;

    ValidateButtonClickListener(PromoCodeEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.redeemPromoCode();
    }
}
