/*
 * Closes the order success screen with RESULT_OK, so the screen that opened it under request 104
 * sees the order completed.
 */
package com.miritec.android.ui.gpscheckout;

import android.app.Activity;
import android.view.View;

/** "Continue" after the order: back to the caller with RESULT_OK. */
class SuccessContinueClickListener implements View.OnClickListener {
    private final GpsCheckoutSuccessActivity activity;

    SuccessContinueClickListener(GpsCheckoutSuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
