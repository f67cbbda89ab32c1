/*
 * Bridges billing callbacks to the trip detail screen: only a completed purchase acts, while
 * status updates and cancellations are ignored, so a cancel leaves the dialog open.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.support.v4.app.DialogFragment;

import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.premium.PremiumInAppBillingManager;

import io.reactivex.subjects.PublishSubject;

/**
 * Closes an upsell dialog of the trip detail screen once its purchase is done, and tells the
 * screen through the purchase stream (which then completes).
 */
public class UpsellDialogListener implements PremiumInAppBillingManager.IABListener {
    private final DialogFragment dialog;
    private final PublishSubject<Void> purchaseSubject;

    public UpsellDialogListener(DialogFragment dialog, PublishSubject<Void> purchaseSubject) {
        this.dialog = dialog;
        this.purchaseSubject = purchaseSubject;
    }

    @Override
    public void premiumStatusUpdated(PremiumStatus status) {
    }

    @Override
    public void purchaseCompleted() {
        // Dismissing with state loss allowed keeps this from throwing when the purchase finishes
        // after the activity saved its state.
        dialog.dismissAllowingStateLoss();
        // Completing the subject ends it: observers get the completion and no further values.
        purchaseSubject.onComplete();
    }

    @Override
    public void purchaseCancelled() {
    }
}
