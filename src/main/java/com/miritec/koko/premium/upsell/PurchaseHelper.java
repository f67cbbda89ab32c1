/*
 * Holds the activity that the premium screen is started from. canPurchase reports whether an
 * activity is set, and purchase passes that activity to PremiumFragment.start.
 */
package com.miritec.koko.premium.upsell;

import android.app.Activity;

import com.miritec.android.premium.ui.PremiumFragment;

/**
 * Starts a purchase from the activity the upsell is shown in: the app's premium screen, where
 * the purchase is made.
 */
public class PurchaseHelper {
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean canPurchase() {
        return activity != null;
    }

    /**
     * There is no null check here, so callers check canPurchase first.
     */
    public void purchase() {
        PremiumFragment.start(activity);
    }
}
