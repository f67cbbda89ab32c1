/*
 * Closes the device offer screen; finish is its only call, so nothing is ordered.
 */
package com.miritec.android.ui.gpscheckout;

import android.view.View;

/** "No thanks": leaves the offer (result 106, nothing bought). */
class NoThanksClickListener implements View.OnClickListener {
    private final GpsBuyActivity activity;

    NoThanksClickListener(GpsBuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
