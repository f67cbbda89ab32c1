/*
 * Starts UpgradeCcActivity, built by the screen's createIntent(), for a result under request code
 * 104. The result comes back to OnDemandLocationSoon's onActivityResult.
 */
package com.miritec.android.ui.instantupdate;

import android.view.View;

/** The link: buy instant updates now (request 104). */
class SoonLinkClickListener implements View.OnClickListener {
    private final OnDemandLocationSoon activity;

    SoonLinkClickListener(OnDemandLocationSoon activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(activity.createIntent(UpgradeCcActivity.class), 104);
    }
}
