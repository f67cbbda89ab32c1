/*
 * Handles billing callbacks for a purchase started from a profile holder. When a purchase
 * completes, it clears the billing manager in both MapIntents and the holder's adapter, then
 * redraws the adapter from its stored currentData and currentState. When a purchase completes or
 * is cancelled, it makes the view clickable again. Status updates are ignored.
 */
package com.miritec.android.map.profile_v2;

import android.view.View;

import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.map.MapIntents;
import com.miritec.android.premium.PremiumInAppBillingManager;

class PremiumPurchaseListener implements PremiumInAppBillingManager.IABListener {
    final ProfileV2Adapter.PremiumPurchaseHolder holder;
    final MapIntents mapIntents;
    final View view;

    PremiumPurchaseListener(ProfileV2Adapter.PremiumPurchaseHolder holder, MapIntents mapIntents, View view) {
        this.holder = holder;
        this.mapIntents = mapIntents;
        this.view = view;
    }

    @Override public void premiumStatusUpdated(PremiumStatus ignored) {
    }

    @Override public void purchaseCompleted() {
        // Drop the billing manager and redraw the profile with the current data
        mapIntents.setPremiumManager(null);
        holder.adapter.billingManager = null;
        holder.adapter.refresh(holder.adapter.currentData, holder.adapter.currentState);
        view.setClickable(true);
    }

    @Override public void purchaseCancelled() {
        view.setClickable(true);
    }
}
