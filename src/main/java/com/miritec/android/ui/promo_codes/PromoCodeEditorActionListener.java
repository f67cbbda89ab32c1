/*
 * Treats both the done and the go actions as a redeem request and returns true to consume them.
 * Any other action returns false, so the keyboard's default handling still runs.
 */
package com.miritec.android.ui.promo_codes;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's done key redeems the code as the button does.
 */
class PromoCodeEditorActionListener implements TextView.OnEditorActionListener {
    private final PromoCodeEntryActivity activity;

    PromoCodeEditorActionListener(PromoCodeEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
            activity.redeemPromoCode();
            return true;
        }
        return false;
    }
}
