/*
 * Opens the premium checkout screen for a result under request code 1. The answer comes back to
 * HistoryActivity's onActivityResult with that code.
 */
package com.miritec.android.ui.history;

import android.content.Intent;
import android.view.View;

import com.miritec.android.ui.premium.PremiumCheckoutActivity;

/** "Upgrade": premium, which keeps the whole history (request 1). */
class UpgradeClickListener implements View.OnClickListener {
    private final HistoryActivity activity;

    UpgradeClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, PremiumCheckoutActivity.class), 1);
    }
}
