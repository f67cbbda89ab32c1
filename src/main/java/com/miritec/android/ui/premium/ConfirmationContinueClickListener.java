/*
 * Ends the confirmation screen with RESULT_OK. That result goes back to the checkout, which
 * started this screen for request 104 from CheckoutPresenter.onOrdered.
 */
package com.miritec.android.ui.premium;

import android.app.Activity;
import android.view.View;

/** "Continue": back to the caller with RESULT_OK. */
class ConfirmationContinueClickListener implements View.OnClickListener {
    private final PremiumCheckoutConfirmationActivity activity;

    ConfirmationContinueClickListener(PremiumCheckoutConfirmationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
