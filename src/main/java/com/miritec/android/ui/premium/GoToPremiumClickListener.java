/*
 * Whichever dialog button is pressed, starts PremiumActivity with an intent built by the
 * checkout's createIntent. It then finishes the checkout, so the back key does not return to it.
 */
package com.miritec.android.ui.premium;

import android.content.DialogInterface;

/** "Go to Premium": the premium support screen, in place of the checkout. */
class GoToPremiumClickListener implements DialogInterface.OnClickListener {
    private final PremiumCheckoutActivity activity;

    GoToPremiumClickListener(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(activity.createIntent(PremiumActivity.class));
        activity.finish();
    }
}
