/*
 * Starts AdvisorActivationActivity for a result under request code 104; RefreshConnectListener
 * reuses this class, so changing the target or the code here changes both buttons.
 */
package com.miritec.android.ui.advisor;

import android.view.View;

/** "Connect to an advisor" without the service: how to activate it (request 104). */
class UnsubscribedConnectListener implements View.OnClickListener {
    private final AdvisorActivity activity;

    UnsubscribedConnectListener(AdvisorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(activity.createIntent(AdvisorActivationActivity.class), 104);
    }
}
