/*
 * Forwards the click to the buy activity's orderHandler, which does the submitting; the listener
 * holds no state of its own.
 */
package com.miritec.android.ui.advisor;

import android.view.View;

/** "Submit order". */
class SubmitOrderListener implements View.OnClickListener {
    private final AdvisorBuyActivity activity;

    SubmitOrderListener(AdvisorBuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.orderHandler.submit();
    }
}
