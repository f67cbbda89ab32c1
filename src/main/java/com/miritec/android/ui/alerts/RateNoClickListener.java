/*
 * Only finishes the prompt: this listener writes no analytics event and no preference.
 */
package com.miritec.android.ui.alerts;

import android.view.View;

/** "No thanks": closes the prompt, which then counts as shown. */
class RateNoClickListener implements View.OnClickListener {
    private final RateAlert alert;

    RateNoClickListener(RateAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.finish();
    }
}
