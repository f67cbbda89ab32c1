/*
 * Finishes the checkout when its confirmation dialog is canceled, for example by the back key. The
 * result code is whatever the checkout set beforehand.
 */
package com.miritec.android.ui.premium;

import android.content.DialogInterface;

/** Dismissing the confirmation leaves the checkout, which has set RESULT_OK. */
class ConfirmationCancelListener implements DialogInterface.OnCancelListener {
    private final PremiumCheckoutActivity activity;

    ConfirmationCancelListener(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
