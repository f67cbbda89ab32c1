/*
 * Hands the tap to the presenter's submit, which checks the card fields and only then starts the
 * purchase request.
 */
package com.miritec.android.ui.premium;

import android.view.View;

/** "Start my free trial": buys premium by card. */
class SubmitOrderClickListener implements View.OnClickListener {
    private final PremiumCheckoutActivity activity;

    SubmitOrderClickListener(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.presenter.submit();
    }
}
