/*
 * Ends UpgradeSuccessActivity with RESULT_OK so the screen that started it for request 104 learns
 * the purchase went through.
 */
package com.miritec.android.ui.instantupdate;

import android.app.Activity;
import android.view.View;

/** "Continue" after paying: back with RESULT_OK. */
class UpgradeSuccessContinueClickListener implements View.OnClickListener {
    private final UpgradeSuccessActivity activity;

    UpgradeSuccessContinueClickListener(UpgradeSuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The result has to be set before finish() for the caller to receive it.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
