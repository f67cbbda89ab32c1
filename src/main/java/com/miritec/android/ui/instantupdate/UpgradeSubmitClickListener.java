/*
 * Passes the submit tap to the screen's presenter, which checks the card and starts the order only
 * if the card is complete.
 */
package com.miritec.android.ui.instantupdate;

import android.view.View;

/** "Submit": pays by card. */
class UpgradeSubmitClickListener implements View.OnClickListener {
    private final UpgradeCcActivity activity;

    UpgradeSubmitClickListener(UpgradeCcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.presenter.submit();
    }
}
