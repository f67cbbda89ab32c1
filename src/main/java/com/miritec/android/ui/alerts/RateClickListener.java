/*
 * Logs the apprater-rate event, opens a market details link for the running app's own package
 * name, and finishes the prompt.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.miritec.android.shared.utils.Analytics;

/** "Rate": opens the app's page in the store, then closes the prompt. */
class RateClickListener implements View.OnClickListener {
    private final RateAlert alert;

    RateClickListener(RateAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        Analytics.trackEvent("apprater-rate");
        // The package name comes from the running app, so a build with another application id
        // links to its own listing.
        alert.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + alert.getPackageName())));
        alert.finish();
    }
}
