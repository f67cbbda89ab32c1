/*
 * Starts the order screen for a result under request code 104, the same code this package uses
 * when it opens the activation screen.
 */
package com.miritec.android.ui.advisor;

import android.view.View;

/** "Sign up from the app": the order form (request 104). */
class SignupClickListener implements View.OnClickListener {
    private final AdvisorActivationActivity activity;

    SignupClickListener(AdvisorActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(activity.createIntent(AdvisorBuyActivity.class), 104);
    }
}
