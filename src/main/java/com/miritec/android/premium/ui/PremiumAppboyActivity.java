/*
 * Hosts a PremiumAppboyDialog in an activity with its action bar hidden, passing on a tier and
 * plan type taken from the intent extras. Callers use startActivity or createBundle, which store
 * the enum names as strings. onCreate turns those names back into enums with valueOf, defaulting
 * to TIER_1 and MONTH. The activity closes itself when the listener reports a completed or
 * cancelled purchase, dismissing the dialog first.
 */
package com.miritec.android.premium.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.premium.CheckoutPremium.PlanType;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.premium.PremiumInAppBillingManager.PremiumTier;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

public class PremiumAppboyActivity extends NewBaseFragmentActivity {
    private static final String EXTRA_TIER_TYPE = "EXTRA_TIER_TYPE";
    private static final String EXTRA_PLAN_TYPE = "EXTRA_PLAN_TYPE";

    private PremiumAppboyDialog dialog;

    /**
     * Writes only non-null values, so a missing key in onCreate means the default is used; enums
     * travel as their name() strings.
     */
    public static Bundle createBundle(PremiumTier tier, PlanType planType){
        Bundle args = new Bundle();
        if (tier != null) {
            args.putString(EXTRA_TIER_TYPE, tier.name());
        }
        if (planType != null) {
            args.putString(EXTRA_PLAN_TYPE, planType.name());
        }
        return args;
    }

    public static void startActivity(PremiumTier tier, PlanType planType, Activity caller){
        Intent payingIntent = new Intent(caller, PremiumAppboyActivity.class);
        payingIntent.putExtras(createBundle(tier, planType));
        caller.startActivity(payingIntent);
    }

    @Override
    public int getLayout() {
        return R.layout.premium_appboy_gray_background;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Bundle extras = getIntent().getExtras();
        // Defaults used when there are no extras or a key is absent.
        PlanType planType = PlanType.MONTH;
        PremiumTier tier = PremiumTier.TIER_1;
        if(extras != null){
            String tierStr = extras.getString(EXTRA_TIER_TYPE);
            if(tierStr != null){
                // valueOf throws IllegalArgumentException for a string that matches no constant.
                tier = PremiumTier.valueOf(tierStr);
            }

            String planTypeStr = extras.getString(EXTRA_PLAN_TYPE);
            if(planTypeStr != null){
                planType = PlanType.valueOf(planTypeStr);
            }
        }

        // Status updates are ignored; both ending callbacks dismiss the dialog and then finish the
        // activity, so the activity does not outlive its dialog.
        PremiumInAppBillingManager.IABListener listener = new PremiumInAppBillingManager.IABListener() {
            @Override
            public void premiumStatusUpdated(PremiumStatus premiumStatus) {
                // do nothing
            }

            @Override
            public void purchaseCompleted() {
                // Relies on the dialog field, which is assigned below before show is called.
                dialog.dismiss();
                finish();
            }

            @Override
            public void purchaseCancelled() {
                dialog.dismiss();
                finish();
            }
        };

        // All setters run before show, because the dialog copies these values into its billing
        // manager when it is attached.
        dialog = new PremiumAppboyDialog();
        dialog.setPlanType(planType);
        dialog.setCustomIabListener(listener);
        dialog.setTier(tier);
        dialog.show(this);
    }
}
