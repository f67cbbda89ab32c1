/*
 * Finishes the carrier-support alert it was built with when the view is clicked, which returns to
 * whatever screen launched it.
 */
package com.miritec.android.ui.addmember.other;

import android.view.View;

/** Back to the screen before. */
class BackListener implements View.OnClickListener {
    private final OtherPhoneSupportedCarrierAlert alert;

    BackListener(OtherPhoneSupportedCarrierAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.finish();
    }
}
