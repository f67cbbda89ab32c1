/*
 * Opens a new month and year picker whose choice goes to the screen's presenter, which stores the
 * expiry and shows it on the form.
 */
package com.miritec.android.ui.instantupdate;

import android.view.View;

import com.miritec.android.premium.MonthYearDialog;

/** The card's expiry is picked, as month and year. */
class UpgradeExpireClickListener implements View.OnClickListener {
    private final UpgradeCcActivity activity;

    UpgradeExpireClickListener(UpgradeCcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new MonthYearDialog(activity, activity.presenter).show();
    }
}
