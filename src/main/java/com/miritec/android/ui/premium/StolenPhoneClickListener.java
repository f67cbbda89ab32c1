/*
 * Each tap goes to the support helper, which starts an order task for the active circle and
 * answers with a toast.
 */
package com.miritec.android.ui.premium;

import android.view.View;

/** "Stolen phone": reports it. */
class StolenPhoneClickListener implements View.OnClickListener {
    private final PremiumActivity activity;

    StolenPhoneClickListener(PremiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.supportHelper.reportStolenPhone();
    }
}
