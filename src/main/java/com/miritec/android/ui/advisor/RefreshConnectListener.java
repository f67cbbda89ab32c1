/*
 * Handles a click by delegating to a new UnsubscribedConnectListener for the same activity, so
 * both buttons open the activation screen through one code path.
 */
package com.miritec.android.ui.advisor;

import android.view.View;

/** The same button once the subscription state is known: how to activate the service (request 104). */
class RefreshConnectListener implements View.OnClickListener {
    private final AdvisorActivity activity;

    RefreshConnectListener(AdvisorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new UnsubscribedConnectListener(activity).onClick(v);
    }
}
