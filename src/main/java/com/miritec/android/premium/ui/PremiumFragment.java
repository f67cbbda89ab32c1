/*
 * Shows the premium benefits screen for the active circle and offers related actions. onCreate
 * captures the user's email and the active circle id. onCreateView picks the legacy, tier-one or
 * tier-two styling and turns each benefit row on or off from per-circle feature flags. It also
 * starts an asynchronous premium status request that may reveal a monthly-to-annual upgrade offer.
 * Buttons open the upgrade checkout, the upsell screen, the live advisor call dialog, Helpshift
 * FAQs or the stolen-phone email task. An upsell that returns RESULT_OK finishes the host
 * activity.
 */
package com.miritec.android.premium.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.android.premium.CheckoutPremium;
import com.miritec.android.premium.Premium;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.CallDialogs;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NumberFormatter;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;
import com.miritec.utils360.capability.CapabilityChecker;
import com.miritec.utils360.error.ErrorReporter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Premium screen
 *
 */
public class PremiumFragment extends Life360Fragment {
    private static final String LOG_TAG = "PremiumFragment";
    /**
     * Request code for the upsell screen; onActivityResult finishes the host activity only when
     * this code comes back with RESULT_OK.
     */
    private static final int UPSELL_FRAGMENT_REQUEST_CODE = 0;

    /**
     * Created only when the monthly-to-annual upgrade button is tapped. purchaseCompleted destroys
     * it and sets it back to null.
     */
    private PremiumInAppBillingManager premiumInAppBillingManager;
    /**
     * Starts as an empty string and is replaced in onCreate. The stolen-phone resend handler only
     * checks it for null.
     */
    private String mUserEmail = "";
    /**
     * Kept ready to run. onComplete replaces it with a new instance, because an AsyncTask instance
     * can execute only once.
     */
    private SendPhoneProtectEmailTask sendPhoneProtectEmailTask;
    /**
     * Captured once in onCreate, so every lookup and feature check on this screen uses that
     * circle, even if the active circle changes later.
     */
    private String mCircleId;
    /**
     * Set by activateOrHideSection whenever it enables a section. It decides whether the show
     * event is tracked with "empty" = true.
     */
    private boolean anyPremiumFeaturesEnabled = false;
    /**
     * Assigned in onCreateView and read later by the premium status callback and by
     * setUpBillingManager.
     */
    private PremiumInAppBillingManager.PremiumTier premiumTier;
    private TextView upgradeMonthlyButton;
    private RelativeLayout upgradeToAnnualSection;
    private View upgradeToAnnualLine;

    /**
     * Opens this screen through the base fragment launcher with no arguments.
     */
    public static void start(Context context) {
        Life360Fragment.start(context, PremiumFragment.class, null);
    }

    /**
     * Opens this screen inside MainMapActivity instead, also with no arguments.
     */
    public static void startFromLaunch(Context context) {
        Bundle b = null;
        MainMapActivity.startWithFragment(context, PremiumFragment.class, b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills mUserEmail and the reusable email task before any view exists, so the stolen-phone
        // handler can rely on both.
        mUserEmail = mUserManager.getUser().getEmail();
        sendPhoneProtectEmailTask = new SendPhoneProtectEmailTask();
        // The circle id fixed here is the one onCreateView uses to look up the circle.
        mCircleId = CircleManager.getInstance(mActivity).getActiveCircleId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.premium_purchased, container, false);
        // Looks up the circle captured in onCreate. Its SKU id and tier choose which branch below
        // styles the page.
        final Circle circle = CircleManager.getInstance(getActivity()).getCircle(mCircleId);
        final String skuId = circle.getSkuId();

        // A SKU id of exactly "1" or "2" marks legacy premium. This check runs before the tier
        // checks, so a legacy circle never takes the tier-one or tier-two styling.
        boolean legacyPremium = "1".equals(skuId) || "2".equals(skuId);
        premiumTier = PremiumInAppBillingManager.tierFromString(circle.getTier());

        final TextView circleFamilyNameText = (TextView) v.findViewById(R.id.circle_family_name);
        circleFamilyNameText.setText(circle.getName());

        final LinearLayout hookView = (LinearLayout) v.findViewById(R.id.hook_view);
        final RelativeLayout upgradeLink = (RelativeLayout) v.findViewById(R.id.upgrade_link);

        // These three views are stored in fields before checkCanUpgrade runs. Its asynchronous
        // callback reads them to show the annual upgrade offer.
        upgradeMonthlyButton = (TextView) v.findViewById(R.id.btn_upgrade_monthly);
        upgradeToAnnualSection = (RelativeLayout) v.findViewById(R.id.upgrade_to_annual_section);
        upgradeToAnnualLine = v.findViewById(R.id.upgrade_to_annual_line);

        // Analytics page name. It stays "premium" for legacy and unmatched tiers, becomes "plus"
        // for tier one and "driver" for tier two.
        String trackPage = "premium";

        // If we can upgrade, we want to make the layout visible
        checkCanUpgrade();

        // Must run before the branches below. setUpUI gives every row its driver-protect icon, and
        // the legacy and tier-one branches then replace some of those icons.
        setUpUI(v);

        // Legacy circles get a neutral title colour, legacy icons and the legacy live advisor
        // button text.
        if (legacyPremium) {
            setPremiumTierTitle(
                    (TextView) v.findViewById(R.id.premium_tier_title),
                    R.color.neutral_000,
                    R.string.premium_upsell_title_premium,
                    R.drawable.premium_icon_shield,
                    (ImageView) v.findViewById(R.id.premium_tier_icon));
            setIcon((ViewGroup) v.findViewById(R.id.unlimited_places_section), R.drawable.ic_legacy_premium_unlimited_places);
            setIcon((ViewGroup) v.findViewById(R.id.extended_history_section), R.drawable.ic_legacy_premium_30_days_history);
            setIcon((ViewGroup) v.findViewById(R.id.location_updates_section), R.drawable.ic_legacy_premium_priority_location_updates);
            setIcon((ViewGroup) v.findViewById(R.id.crime_section), R.drawable.ic_legacy_premium_crime);
            setIcon((ViewGroup) v.findViewById(R.id.email_support_section), R.drawable.ic_legacy_premium_email_support);
            setIcon((ViewGroup) v.findViewById(R.id.roadside_assistance_section), R.drawable.ic_legacy_premium_roadside_assistance);
            ((TextView) (v.findViewById(R.id.call_live_advisor_btn_text))).setText(R.string.premium_call_live_advisor);

            // The crash-detection upsell hook is shown only when the driver behavior flag is on.
            // Tapping it opens the upsell screen for a result handled in onActivityResult.
            if (DriverBehaviorService.isDriverBehaviorFlagOn(mActivity)) {
                hookView.setVisibility(View.VISIBLE);
                Analytics.trackEvent("crashdetection-postpurchase-upgrade-show");
                upgradeLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.trackEvent("crashdetection-postpurchase-upgrade-click");
                        Intent i = MainFragmentActivity.createIntent(mActivity,
                                PremiumUpsellFragment.class,
                                PremiumUpsellFragment.createBundle(true, null));
                        startActivityForResult(i, UPSELL_FRAGMENT_REQUEST_CODE);
                    }
                });
            }
        } else if (premiumTier == PremiumInAppBillingManager.PremiumTier.TIER_1) {
            trackPage = "plus";
            setPremiumTierTitle(
                    (TextView) v.findViewById(R.id.premium_tier_title),
                    R.color.prem_tier1_light,
                    R.string.premium_promo_plus_tier,
                    R.drawable.ic_plus_shield,
                    (ImageView) v.findViewById(R.id.premium_tier_icon));
            setIcon((ViewGroup) v.findViewById(R.id.unlimited_places_section), R.drawable.ic_plus_unlimited_places);
            setIcon((ViewGroup) v.findViewById(R.id.extended_history_section), R.drawable.ic_plus_30_days_history);
            setIcon((ViewGroup) v.findViewById(R.id.location_updates_section), R.drawable.ic_plus_priority_location_updates);
            setIcon((ViewGroup) v.findViewById(R.id.crime_section), R.drawable.ic_plus_crime);
            setIcon((ViewGroup) v.findViewById(R.id.email_support_section), R.drawable.ic_plus_email_support);

            if (DriverBehaviorService.isDriverBehaviorFlagOn(mActivity)) {
                hookView.setVisibility(View.VISIBLE);
                trackPage = "plus";
                Analytics.trackEvent("crashdetection-postpurchase-upgrade-show");
                upgradeLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.trackEvent("crashdetection-postpurchase-upgrade-click");
                        Intent i = MainFragmentActivity.createIntent(mActivity,
                                PremiumUpsellFragment.class,
                                PremiumUpsellFragment.createBundle(true, null));
                        startActivityForResult(i, UPSELL_FRAGMENT_REQUEST_CODE);
                    }
                });
            }
        } else if ((premiumTier == PremiumInAppBillingManager.PremiumTier.TIER_2)) {
            // Driver protect subscription
            trackPage = "driver";
            setPremiumTierTitle(
                    (TextView) v.findViewById(R.id.premium_tier_title),
                    R.color.main_kiwi_500,
                    R.string.premium_promo_driver_protect_tier,
                    R.drawable.ic_driver_protect_shield,
                    (ImageView) v.findViewById(R.id.premium_tier_icon));

            // Hide the upsell view
            hookView.setVisibility(View.GONE);
            upgradeLink.setOnClickListener(null);
        }

        // Hide the upsell view when DP Lite is enabled for any circle
        if (Features.isEnabledForAnyCircle(getContext(), "premiumDpLite")) {
            hookView.setVisibility(View.GONE);
        }


        // Each check below decides one row. A row with a flag off is hidden together with the
        // divider that follows it.
        boolean isEnabled;

        isEnabled = Features.isEnabled(getContext(), "skuUnlimitedPlaces", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.unlimited_places_section));

        isEnabled = Features.isEnabled(getContext(), "skuOneMonthHistory", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.extended_history_section));

        isEnabled = Features.isEnabled(getContext(), "skuPriorityLocation", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.location_updates_section));

        // Crime needs both its SKU flag and the "premiumCrimeSex" flag.
        isEnabled = Features.isEnabled(getContext(), "skuCrime", mCircleId);
        isEnabled = isEnabled && Features.isEnabled(getContext(), "premiumCrimeSex", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.crime_section));

        isEnabled = Features.isEnabled(getContext(), "skuSameDayEmail", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.email_support_section));

        // Driver and passenger protection needs both crash detection and driver behavior. The next
        // two rows each need only one of those flags.
        isEnabled = Features.isEnabled(getContext(), "skuCrashDetection", mCircleId);
        isEnabled = isEnabled && Features.isEnabled(getContext(), "skuDriverBehavior", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.driver_passenger_protection_section));

        isEnabled = Features.isEnabled(getContext(), "skuDriverBehavior", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.driving_analysis_section));

        isEnabled = Features.isEnabled(getContext(), "skuCrashDetection", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.crash_detection_section));

        isEnabled = Features.isEnabled(getContext(), "skuRoadsideAssistance", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.roadside_assistance_section));

        isEnabled = Features.isEnabled(getContext(), "skuStolenPhone", mCircleId);
        activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.phone_insurance_section));

        // Live advisor needs device support and its SKU flag. This value stays in isEnabled and
        // also controls the live advisor and driver care rows below.
        isEnabled = CapabilityChecker.isSupported();
        isEnabled = isEnabled && Features.isEnabled(getContext(), "skuLiveAdvisor", mCircleId);
        activateLiveAdvisorButton(isEnabled, v, legacyPremium, trackPage);

        // Legacy shows the live advisor row and the stolen-phone details, and always hides driver
        // care. Other circles show driver care and always hide live advisor. Only one of the two
        // rows can appear, and only when the live advisor value above is true.
        if (legacyPremium) {
            activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.live_advisor_section));
            activateOrHideSection(false, (ViewGroup) v.findViewById(R.id.driver_care_section));
            // The payout is a fixed 100 formatted for the US locale. It is inserted into the phone
            // insurance summary text.
            String payoutStr = NumberFormatter.format(100.0F, Locale.US, true);
            ((TextView) (v.findViewById(R.id.phone_insurance_summary))).setText(getString(R.string.stolen_phone_summary)
                    + " " + getString(R.string.stolen_phone_details, payoutStr));
            activateStolenPhone(v.findViewById(R.id.phone_insurance_section));
        } else {
            activateOrHideSection(isEnabled, (ViewGroup) v.findViewById(R.id.driver_care_section));
            activateOrHideSection(false, (ViewGroup) v.findViewById(R.id.live_advisor_section));
        }

        activateHelpCenter(v, trackPage);

        // By this point every activateOrHideSection call has run, so the flag reflects the whole
        // page.
        if (!anyPremiumFeaturesEnabled) {
            Analytics.trackEvent("premium-post-purchase-show",
                    "page", trackPage,
                    "empty", true);
        } else {
            Analytics.trackEvent("premium-post-purchase-show",
                    "page", trackPage);
        }

        // Runs last, so any notice dialog opens over a fully built page.
        checkNonUsSubscriptions(premiumTier);

        return v;
    }

    /**
     * Tier two without the driver behavior flag gets a notice dialog naming driver protect. The OK
     * button only dismisses it.
     */
    private void checkNonUsSubscriptions(PremiumInAppBillingManager.PremiumTier premiumTier) {
        if ((premiumTier == PremiumInAppBillingManager.PremiumTier.TIER_2)
                && (!DriverBehaviorService.isDriverBehaviorFlagOn(mActivity))) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.notice)
                    .setMessage(mActivity.getString
                            (R.string.prem_dp_non_us_error_new, mActivity.getString(R.string.premium_driver_protect)))
                    .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }
    }

    /**
     * Requests premium status from the API. The offer is built in the callback, which may run
     * after onCreateView has returned.
     */
    private void checkCanUpgrade() {
        PremiumStatus premiumStatus = new PremiumStatus();
        premiumStatus.getFromApi(getActivity(), new PremiumStatus.Listener() {
            @Override
            public void premiumStatusReceived(PremiumStatus premiumStatus) {
                // Does nothing if the status is null or the fragment is no longer resumed.
                if (premiumStatus != null && isResumed()) {
                    final PremiumStatus.Owned owned = PremiumInAppBillingManager.getOwnedProduct(premiumStatus, mCircleId);

                    // Java evaluates && before ||, so the test reads: owned and monthly, and
                    // either a "cc" purchase or a "google" purchase owned by the current user.
                    if (owned != null && owned.isMonthly() &&
                            (TextUtils.equals(owned.getType(), "cc") ||
                                    owned.getOwnerId().equals(mUserManager.getUserId()) &&
                                            TextUtils.equals("google", owned.getType()))) {
                        final TextView discountTxt = (TextView) upgradeToAnnualSection.findViewById(R.id.icon_savings);

                        // The savings badge is tinted kiwi for tier two and light plus colour for
                        // every other tier.
                        int upgradeToIconColor = (premiumTier == PremiumInAppBillingManager.PremiumTier.TIER_2)
                                ? R.color.main_kiwi_500 : R.color.prem_tier1_light;
                        BatteryUtils.tintBackground(mActivity.getResources(),
                                discountTxt, upgradeToIconColor);

                        // The locale combines the device language with the locale premium status
                        // reports for this tier. That locale is used to compute the yearly savings
                        // from the tier's month and year prices.
                        Locale userLocale = new Locale(mActivity.getResources().getConfiguration().locale.getLanguage(),
                                premiumStatus.getLocaleForPremiumTier(premiumTier));
                        BigDecimal savings = PremiumInAppBillingManager.calcYearlySavings(userLocale,
                                premiumStatus.getMonthPriceForPremiumTier(premiumTier),
                                premiumStatus.getYearPriceForPremiumTier(premiumTier));
                        // intValue drops any fraction, so a savings of 16.7 shows as 16 in both
                        // the badge and the description.
                        discountTxt.setText(mActivity.getResources().getString(R.string.upgrade_discount,
                                savings.intValue()));

                        TextView upgradeBody = (TextView) upgradeToAnnualSection.findViewById(R.id.upgrade_body);
                        final String upgradeDescription = mActivity.getResources()
                                .getString(R.string.upgrade_to_annual_desc, savings.intValue());
                        upgradeBody.setText(upgradeDescription);

                        // The section and its line stay hidden unless every condition above holds.
                        upgradeToAnnualSection.setVisibility(View.VISIBLE);
                        upgradeToAnnualLine.setVisibility(View.VISIBLE);

                        // Each tap builds a new billing manager through setUpBillingManager.
                        upgradeMonthlyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setUpBillingManager();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds a billing manager for the captured circle and sets it to the current tier with a
     * yearly plan. The listener is attached before startCheckout, so the completion callback is in
     * place when checkout begins.
     */
    private void setUpBillingManager() {
        premiumInAppBillingManager = new PremiumInAppBillingManager(PremiumFragment.this,
                CircleManager.getInstance(getActivity()).getCircle(mCircleId));
        premiumInAppBillingManager.init();
        premiumInAppBillingManager.setPremiumTier(premiumTier);
        premiumInAppBillingManager.setPlanType(CheckoutPremium.PlanType.YEAR);

        premiumInAppBillingManager.setIABListener(new PremiumInAppBillingManager.IABListener() {
            @Override
            public void purchaseCompleted() {
                // Destroys the manager and clears the field only if it is still set.
                if (premiumInAppBillingManager != null) {
                    premiumInAppBillingManager.destroy();
                    premiumInAppBillingManager = null;
                }
                // Hide the upgrade button after successful upsell
                upgradeToAnnualSection.setVisibility(View.GONE);
                upgradeToAnnualLine.setVisibility(View.GONE);
            }

            @Override
            public void purchaseCancelled() {

            }

            @Override
            public void premiumStatusUpdated(PremiumStatus premiumStatus) {

            }
        });
        premiumInAppBillingManager.startCheckout();
    }

    /**
     * Fills in the title, body and default driver-protect icon of each benefit row. The live
     * advisor row reuses the driver care body text. The email row appends an English-only note
     * through setUpEmailRow.
     */
    private void setUpUI(View v) {
        setUpRow((ViewGroup) v.findViewById(R.id.driver_passenger_protection_section),
                R.string.prem_detail_driver_protection_title, R.string.prem_detail_driver_protection_body,
                R.drawable.ic_driver_protect_driver_passenger_protection);
        setUpRow((ViewGroup) v.findViewById(R.id.driving_analysis_section),
                R.string.prem_detail_driver_behavior_title, R.string.prem_detail_driver_behavior_body,
                R.drawable.ic_driver_protect_driving_analysis);
        setUpRow((ViewGroup) v.findViewById(R.id.crash_detection_section),
                R.string.prem_detail_crash_title, R.string.prem_detail_crash_body,
                R.drawable.ic_driver_protect_crash_detection);
        setUpRow((ViewGroup) v.findViewById(R.id.roadside_assistance_section),
                R.string.extended_roadside_assistance, R.string.prem_detail_roadside_body,
                R.drawable.ic_driver_protect_roadside_assistance);
        setUpRow((ViewGroup) v.findViewById(R.id.driver_care_section),
                R.string.prem_detail_driver_care_title, R.string.prem_detail_driver_care_body,
                R.drawable.ic_driver_protect_driver_care_support);
        setUpRow((ViewGroup) v.findViewById(R.id.live_advisor_section),
                R.string.live_advisor_title, R.string.prem_detail_driver_care_body,
                R.drawable.ic_legacy_premium_driver_care_support);
        setUpRow((ViewGroup) v.findViewById(R.id.unlimited_places_section),
                R.string.prem_detail_places_title, R.string.prem_detail_places_body,
                R.drawable.ic_driver_protect_unlimited_places);
        setUpRow((ViewGroup) v.findViewById(R.id.extended_history_section),
                R.string.prem_detail_history_title, R.string.prem_detail_history_body,
                R.drawable.ic_driver_protect_30_days_history);
        setUpRow((ViewGroup) v.findViewById(R.id.location_updates_section),
                R.string.prem_detail_priority_title, R.string.prem_detail_priority_body,
                R.drawable.ic_driver_protect_priority_location_updates);
        setUpRow((ViewGroup) v.findViewById(R.id.crime_section),
                R.string.prem_detail_crime_title, R.string.prem_detail_crime_body,
                R.drawable.ic_driver_protect_crime);
        setUpEmailRow((ViewGroup) v.findViewById(R.id.email_support_section),
                R.string.prem_detail_email_title, R.drawable.ic_driver_protect_email_support);
    }

    private void setUpEmailRow(ViewGroup section, int title, int drawable) {
        ((TextView) section.findViewById(R.id.title)).setText(title);
        ((TextView) section.findViewById(R.id.body)).setText(getString(R.string.prem_detail_email_body)
                + " " + getString(R.string.english_only));
        setIcon(section, drawable);
    }

    private void setUpRow(ViewGroup section, int title, int body, int drawable) {
        ((TextView) section.findViewById(R.id.title)).setText(title);
        ((TextView) section.findViewById(R.id.body)).setText(body);
        setIcon(section, drawable);
    }

    /**
     * Each section is expected to contain an ImageView with id icon. The drawable is loaded
     * through the activity.
     */
    private void setIcon(ViewGroup section, int resourceId) {
        ((ImageView) section.findViewById(R.id.icon)).setImageDrawable(ContextCompat.getDrawable(getActivity(),
                resourceId));
    }

    /**
     * Shows "this circle has" with the tier name filled in, and colours and bolds the tier name.
     * The span starts where "%s" sits in the raw template and runs to the end of the formatted
     * text. For example, a template of "Has %s" puts "%s" at index 4. Formatted with "Plus" it
     * becomes "Has Plus", length 8, so the span covers indices 4 to 8.
     */
    private void setPremiumTierTitle(TextView textView,
                                     int color,
                                     int tierName,
                                     int drawable,
                                     ImageView icon) {
        final String tierText = mActivity.getResources().getString(R.string.this_circle_has);
        final int tierNamePlaceHolderStart = tierText.indexOf("%s");
        final String tierTextFormatted = mActivity.getResources().getString(R.string.this_circle_has, getString(tierName));
        int tierNamePlaceHolderEnd = tierTextFormatted.length() - 1;
        // The span is used only when "%s" exists and starts before the last character. Otherwise
        // the plain formatted text is shown.
        if (tierNamePlaceHolderStart >= 0 &&
                tierNamePlaceHolderEnd >= 0 &&
                tierNamePlaceHolderStart < tierNamePlaceHolderEnd) {
            final SpannableString tierTitle = new SpannableString(tierTextFormatted);
            tierTitle.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(color)), tierNamePlaceHolderStart, tierNamePlaceHolderEnd + 1, 0);
            tierTitle.setSpan(new StyleSpan(Typeface.BOLD), tierNamePlaceHolderStart, tierNamePlaceHolderEnd + 1, 0);
            textView.setText(tierTitle);
        } else {
            // Fallback if the string formatting isn't as expected, just use non-spans
            textView.setText(getString(R.string.this_circle_has, getString(tierName)));
        }
        icon.setImageDrawable(ResourcesCompat.getDrawable(
                mActivity.getResources(), drawable, null));
    }

    /**
     * Toggles a row's detail view and arrow icon. It starts in the collapsed state, so the first
     * tap shows the view and switches the arrow to the collapse image.
     */
    private class ExpandCollapseOnClickListener implements View.OnClickListener {
        private boolean mIsExpanded = false;
        private View mView;
        private ImageView mButton;

        /**
         * @param view View to be made visible or invisible
         * @param arrowButton Icon switched between the expand and collapse images
         */
        public ExpandCollapseOnClickListener(View view, ImageView arrowButton) {
            mView = view;
            mButton = arrowButton;
        }

        @Override
        public void onClick(View v) {
            if (mIsExpanded) {
                mView.setVisibility(View.GONE);
                mButton.setImageResource(R.drawable.ic_expand);
            } else {
                mView.setVisibility(View.VISIBLE);
                mButton.setImageResource(R.drawable.ic_collapse);
            }
            mIsExpanded = !mIsExpanded;
        }

    }

    /**
     * Sends the phone-protect email in the background. It shows a progress message built from the
     * "sending" string while it runs.
     */
    private class SendPhoneProtectEmailTask extends DepreciatedProgressAsyncTask<Void, Void, Exception> {
        public SendPhoneProtectEmailTask() {
            super(getActivity(), R.string.sending_ellipsis);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Exception doInBackground(Void... data) {
            // Any failure is caught and returned rather than thrown, so onComplete on the main
            // thread can report it.
            Exception error = null;
            try {
                Context c = getActivity().getApplicationContext();
                // Uses the active circle at the time the task runs, not the mCircleId captured in
                // onCreate.
                Premium.sendPhoneProtectEmail(c, CircleManager.getInstance(c).getActiveCircleId());
            } catch (Exception e) {
                error = e;
                Logger.logError(LOG_TAG, "Could not send the premium support email");
            }
            return error;
        }

        @Override
        protected void onComplete(Exception error) {
            sendPhoneProtectEmailTask = new SendPhoneProtectEmailTask();
            if (error == null) {
                Analytics.trackEvent("supportemail-sent-success");
                Toast.makeText(getActivity(), R.string.toast_email_sent, Toast.LENGTH_LONG).show();
            } else {
                Analytics.trackEvent("supportemail-sent-fail");
                String message = error.getLocalizedMessage();
                // Falls back to a generic message when the exception has no localized text.
                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.could_not_contact_life360);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called only for legacy circles. It formats the same fixed US payout into the row text and
     * wires the resend button to the email task.
     */
    private void activateStolenPhone(View section) {
        String payoutStr = NumberFormatter.format(100.0F, Locale.US, true);

        TextView txt = (TextView) section.findViewById(R.id.stolen_phone_txt);
        txt.setText(String.format(getString(R.string.lost_or_stolen_phone_protection), payoutStr));

        section.findViewById(R.id.stolen_phone_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracks the tap and runs the email task. A toast is shown instead only when
                // mUserEmail is null.
                if (mUserEmail != null) {
                    Analytics.trackEvent("premium-lost");
                    sendPhoneProtectEmailTask.execute();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_creating_email),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Opens Helpshift FAQs, which needs the Core install done in onAttach. Contact us is offered
     * only after viewing FAQs.
     */
    private void activateHelpCenter(View v, final String trackPage) {
        final View helpView = v.findViewById(R.id.help_center_support);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackEvent("premium-help", "page", trackPage);
                final Map<String, Object> helpshiftMetadata = new HashMap<String, Object>();
                // The member's E.164 phone number is added to the metadata only when it is not
                // null.
                String phone = CircleManager.getInstance(mActivity.getApplicationContext()).getActiveMember().getE164PhoneNumberString();
                if (phone != null) {
                    helpshiftMetadata.put("phonenumber", phone);
                }
                // Adds three tags: the premium tag for the active circle, the app name in lower
                // case, and the device language's English display name in lower case.
                helpshiftMetadata.put("hs-tags", new String[] { PremiumInAppBillingManager.getPremiumTag(CircleManager.getInstance(getActivity()).getActiveCircle()),
                    getActivity().getString(R.string.app_name).toLowerCase(), Locale.getDefault().getDisplayLanguage(Locale.US).toLowerCase() });
                Map<String, Object> hsConfig = new HashMap<String, Object>();
                hsConfig.put("enableContactUs", Support.EnableContactUs.AFTER_VIEWING_FAQS);
                hsConfig.put("hs-custom-metadata", helpshiftMetadata);
                Support.showFAQs(mActivity, hsConfig);
            }
        });
    }

    /**
     * Expects a section whose child 1 is the arrow ImageView and child 3 is the expandable detail
     * view. On hide, the parent's next child after the section is hidden as its divider.
     */
    private void activateOrHideSection(boolean enabled, ViewGroup view) {
        if (enabled) {
            // Any enabled section marks the page as non-empty for the show event.
            anyPremiumFeaturesEnabled = true;
            view.setOnClickListener(
                    new ExpandCollapseOnClickListener(view.getChildAt(3), (ImageView) view.getChildAt(1)));
        } else {
            view.setVisibility(View.GONE);

            // Also hide its neighborhood divider...
            ViewGroup parentView = (ViewGroup) view.getParent();
            View divider = parentView.getChildAt(parentView.indexOfChild(view) + 1);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the call button when disabled. Otherwise it opens the live advisor call dialog, with
     * the legacy title for legacy circles and the pillar title for others.
     */
    private void activateLiveAdvisorButton(boolean enabled, View container, final boolean legacyPremium, final String trackPage) {
        View liveAdvisorBtn = container.findViewById(R.id.call_live_advisor_btn);
        if (!enabled) {
            liveAdvisorBtn.setVisibility(View.GONE);
        } else {
            liveAdvisorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackEvent("premium-advisor", "page", trackPage);

                    int dialogTitle;
                    if (legacyPremium) {
                        dialogTitle = R.string.live_advisor_title;
                    } else {
                        dialogTitle = R.string.premium_pillar_live_advisor_title;
                    }

                    CallDialogs.newInstance(dialogTitle, CallDialogs.CallType.LIVE_ADVISOR)
                            .show(getFragmentManager(), "callDialog");
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when the activity has a support action bar.
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().setTitle(getString(R.string.premium_title));
        }
    }

    /**
     * Initializes Helpshift with Support and installs it with the API key, domain and app id from
     * resources. An InstallException is reported and not rethrown, so attaching still completes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Core.init(Support.getInstance());

        try {
            Core.install(activity.getApplication(), getString(R.string.helpshift_api_key),
                    getString(R.string.helpshift_domain), getString(R.string.helpshift_app_id));
        } catch (InstallException e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful upsell closes the whole host activity, not just this fragment.
        if (requestCode == UPSELL_FRAGMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mActivity.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void invalidateData(Intent intent) {

    }

    @Override
    protected String[] getActionListenerList() {
        // Returns an empty array, so this fragment lists no action names.
        return new String[0];
    }
}
