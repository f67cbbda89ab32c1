/*
 * An upsell card for the tier-2 driver-behavior offer that fills the PremiumHookPillarView hooks
 * with its texts, images, metric names and promo type. The integer feature "driverCarePillarCard"
 * picks the photo and body text, and is also reported as the value of the "variant" metric. The
 * card is shown only while the driver-behavior flag is on and "skuDriverBehavior" is not enabled
 * for the active circle.
 */
package com.miritec.android.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.premium.ui.PremiumUpsellHookDialog;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;

public class LiveAdvisorPhotoPillarView extends PremiumHookPillarView
{
    /* pillar card version: value of the "driverCarePillarCard" feature, also sent as the "variant" metric
    */

    // v2: original image, second body text
    private static final int PILLAR_VIEW_VERSION_2 = 2;
    // v3: second image, first body text
    private static final int PILLAR_VIEW_VERSION_3 = 3;
    // v4: second image, second body text
    private static final int PILLAR_VIEW_VERSION_4 = 4;


    public static LiveAdvisorPhotoPillarView newInstance(final AppCompatActivity activity)
    {
        return new LiveAdvisorPhotoPillarView(activity);
    }

    public LiveAdvisorPhotoPillarView(final AppCompatActivity activity)
    {
        super(activity);
    }
    @Override
    public PremiumInAppBillingManager.PremiumTier getPremiumTier()
    {
        return PremiumInAppBillingManager.PremiumTier.TIER_2;
    }

    @Override
    public String getViewMetric()
    {
        return "card-liveadvisor";
    }

    @Override
    public String getButtonMetric()
    {
        return "card-liveadvisor-tap";
    }

    @Override
    public String getSecondaryButtonMetric()
    {
        return "card-liveadvisor-tap-trial";
    }

    @Override
    public String getKeyMetric()
    {
        return "variant";
    }

    @Override
    public String getValueMetric()
    {
        // This is the same feature value that selects the photo and body, as a decimal string; for
        // example, 3 gives "3".
        return Integer.toString(Features.get(mActivity, "driverCarePillarCard"));
    }

    @Override
    public PremiumUpsellHookDialog.PremiumPromoType getPromoType()
    {
        return PremiumUpsellHookDialog.PremiumPromoType.LIVE_ADVISOR;
    }

    @Override
    public int getViewType()
    {
        // PillarAdapter matches rows to pillars by this number and takes the first match, so it
        // must not equal another visible pillar's view type.
        return 10;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        final View buttonContainer = findViewById(R.id.button_view);
        // Both button backgrounds are tinted on every attach, each with its own color resource.
        BatteryUtils.tintBackground(getResources(), buttonContainer, R.color.text_kiwi_600);

        final View secondaryButtonContainer = findViewById(R.id.secondary_button_view);
        BatteryUtils.tintBackground(getResources(), secondaryButtonContainer, R.color.main_kiwi_500);

        // The view event fires on every attach, so each reattachment of the card counts again.
        Analytics.trackEvent("card-liveadvisor");
    }

    @Override
    public boolean shouldShow()
    {
        return shouldShowLiveAdvisorCard(mActivity);
    }


    /**
     * Being static, the eligibility check can run without building the card; shouldShow delegates
     * to it.
     */
    public static boolean shouldShowLiveAdvisorCard(final AppCompatActivity activity)
    {
        return DriverBehaviorService.isDriverBehaviorFlagOn(activity) && !Features.isEnabledForActiveCircle(activity, "skuDriverBehavior");
    }

    @Override
    protected int getPhotoResource()
    {
        int pillarVersion = Features.get(mActivity, "driverCarePillarCard");

        // Versions 3 and 4 get the second photo; 2 and every other value, such as 1, get the
        // original.
        return pillarVersion == PILLAR_VIEW_VERSION_3 || pillarVersion == PILLAR_VIEW_VERSION_4 ?
                R.drawable.pillar_photo_live_advisor_v2 : R.drawable.pillar_photo_live_advisor;
    }

    @Override
    protected int getIconResource()
    {
        return R.drawable.pillar_icon_live_advisor;
    }

    @Override
    protected String getHeaderText()
    {
        return mActivity.getString(R.string.life360_driver_protect);
    }

    @Override
    protected String getBodyText()
    {
        int pillarVersion = Features.get(mActivity, "driverCarePillarCard");

        // Versions 2 and 4 get the second body text, and every other value gets the first. Version
        // 3, for example, pairs the second photo with the first text.
        return pillarVersion != PILLAR_VIEW_VERSION_2 && pillarVersion != PILLAR_VIEW_VERSION_4 ?
                mActivity.getString(R.string.premium_pillar_live_advisor_body_v1) :
                mActivity.getString(R.string.premium_pillar_live_advisor_body_v2);
    }

    @Override
    protected String getButtonText()
    {
        return mActivity.getString(R.string.learn_more);
    }

    @Override
    protected String getSecondaryButtonText()
    {
        // A positive "premiumNoCommitStatus" value labels the secondary button as subscribe; zero
        // or below offers to start a trial.
        return Features.get(getContext(), "premiumNoCommitStatus") > 0 ?
            mActivity.getString(R.string.subscribe) : mActivity.getString(R.string.premium_checkout_start_trial);
    }


}
