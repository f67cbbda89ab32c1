/*
 * Frameless, cancelable dialog fragment that runs a premium checkout through
 * PremiumInAppBillingManager. The tier, plan type and listener come in through setters and must be
 * set before the fragment is attached. onAttach calls startCheckout, which copies them into a
 * newly created manager. While a manager exists, the fragment forwards activity results, resume
 * and pause to it, then destroys and drops it in onDestroy.
 */
package com.miritec.android.premium.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.premium.CheckoutPremium;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.BaseDialogFragment;

public class PremiumAppboyDialog extends BaseDialogFragment {
    private static final String ID = "PremiumAppboyDialog";

    private PremiumInAppBillingManager.IABListener customIabListener;
    private PremiumInAppBillingManager.PremiumTier tier;
    private CheckoutPremium.PlanType planType;
    /**
     * Created lazily in startCheckout; it is null before attach and after onDestroy, which is why
     * every lifecycle forward checks it.
     */
    private PremiumInAppBillingManager premiumInAppBillingManager;

    public void setCustomIabListener(PremiumInAppBillingManager.IABListener customIabListener) {
        this.customIabListener = customIabListener;
    }

    public void setPlanType(CheckoutPremium.PlanType planType) {
        this.planType = planType;
    }

    public void setTier(PremiumInAppBillingManager.PremiumTier tier){
        this.tier = tier;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setCancelable(true);
        setStyle(STYLE_NO_FRAME, R.style.PremiumAppboyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.premium_appboy_gray_background, container, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that arrives while no manager exists is dropped.
        if(premiumInAppBillingManager != null) {
            premiumInAppBillingManager.onActivityResultHandler(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(premiumInAppBillingManager != null) {
            premiumInAppBillingManager.onResumeHandler();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(premiumInAppBillingManager != null) {
            premiumInAppBillingManager.onPauseHandler();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(premiumInAppBillingManager != null) {
            premiumInAppBillingManager.destroy();
            // Clearing the field lets a later startCheckout build a fresh manager instead of
            // calling a destroyed one.
            premiumInAppBillingManager = null;
        }
    }

    @Override
    public Analytics.Category getCategory() {
        return Analytics.Category.PREMIUM;
    }

    @Override
    public String getDialogId() {
        return ID;
    }

    /**
     * Creates the billing manager on first use, then starts the checkout.
     */
    public void startCheckout(){
        // A later call reuses the existing manager and starts another checkout without re-reading
        // the tier, plan or listener, so setter changes after the first call have no effect.
        if(premiumInAppBillingManager == null) {
            // The manager is bound to this fragment and to the active circle as of this call.
            premiumInAppBillingManager = new PremiumInAppBillingManager(this,
                    CircleManager.getInstance(getActivity()).getActiveCircle());

            premiumInAppBillingManager.setPremiumTier(tier);
            premiumInAppBillingManager.setPlanType(planType);
            premiumInAppBillingManager.setIABListener(customIabListener);
            // init runs only after all three setters, so it sees the configured values.
            premiumInAppBillingManager.init();
        }

        premiumInAppBillingManager.startCheckout();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checkout begins on attach, before onCreate and before the view is created.
        startCheckout();
    }
}
