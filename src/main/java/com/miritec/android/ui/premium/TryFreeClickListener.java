/*
 * Starts the checkout for a result, so that this screen's onActivityResult hears back under
 * request code 1.
 */
package com.miritec.android.ui.premium;

import android.view.View;

/** "Try premium free": the card checkout (request 1). */
class TryFreeClickListener implements View.OnClickListener {
    private final NoUpdatesLeftActivity activity;

    TryFreeClickListener(NoUpdatesLeftActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(activity.createIntent(PremiumCheckoutActivity.class), 1);
    }
}
