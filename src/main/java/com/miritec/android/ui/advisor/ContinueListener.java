/*
 * Finishes the order-done screen with RESULT_OK, which returns to the order form that started it
 * for request 104.
 */
package com.miritec.android.ui.advisor;

import android.app.Activity;
import android.view.View;

/** "Continue" after the order: back with RESULT_OK. */
class ContinueListener implements View.OnClickListener {
    private final AdvisorBuySuccessActivity activity;

    ContinueListener(AdvisorBuySuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
