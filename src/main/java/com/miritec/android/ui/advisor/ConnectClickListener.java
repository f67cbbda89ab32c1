/*
 * On tap, shows dialog number 10 through the activation activity's showDialog, which creates that
 * dialog or reuses it.
 */
package com.miritec.android.ui.advisor;

import android.view.View;

/** "Connect to an advisor": activation by phone (dialog 10). */
class ConnectClickListener implements View.OnClickListener {
    private final AdvisorActivationActivity activity;

    ConnectClickListener(AdvisorActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDialog(10);
    }
}
