/*
 * Forwards a tap to the activity's shared support helper, which opens the dialer on the support
 * number without placing the call.
 */
package com.miritec.android.ui.premium;

import android.view.View;

/** "Call support". */
class CallSupportClickListener implements View.OnClickListener {
    private final PremiumActivity activity;

    CallSupportClickListener(PremiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.supportHelper.callSupport();
    }
}
