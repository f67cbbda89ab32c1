/*
 * Builds the pages of a premium plan pager, one per ViewInfo, each offering a tier with a
 * monthly/yearly price toggle, a try button that starts checkout and a details popup.
 * instantiateItem inflates a page from its ViewInfo, wires its listeners and fills in prices when
 * they are already known. updatePrices later stores fresh prices, trial days and locale data in
 * the same ViewInfo and redraws the page if it has been instantiated. ViewInfo is the state both
 * paths share: the selected plan, the cached page and price views, and the savings-circle
 * animator. After a checkout starts, the try button stays unclickable until purchaseCompeted is
 * called.
 */
package com.miritec.android.premium.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.premium.CheckoutPremium.PlanType;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.premium.PremiumInAppBillingManager.PremiumTier;
import com.miritec.android.premium.PremiumUtils;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.ViewAnimations;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * The adapter keeps the caller's list itself, not a copy, and getCount reads its size on each
 * call, so changes to that list must be followed by the usual PagerAdapter notification.
 */
public class PremiumMultiTierPagerAdapter extends PagerAdapter {

    /**
     * Mutable per-page state. The constructor fixes the tier, layouts, starting plan and analytics
     * data. Prices, trial days, locale country and price source start as null, 0 or false until
     * updatePrices fills them. instantiateItem caches the view, the price text views and the
     * animator here.
     */
    public static class ViewInfo {
        private PremiumTier mPremiumTier;
        private int mLayoutId;
        private int mDetailsLayoutId;
        /**
         * The constructor always overwrites this default with its argument. After that, the price
         * selector toggles it, and the try button reads it to choose the plan type.
         */
        private boolean mIsMonthlySelected = true;
        private boolean mIsUpgrade;
        private int mMonthlyTrialDays;
        private int mYearlyTrialDays;
        private String mLocaleCountry;
        /**
         * When true, prices are shown as given and measured with the device locale. When false,
         * they are currency-formatted with a locale built from the device language and
         * mLocaleCountry.
         */
        private boolean mIsPlayPrice;
        private String mMonthlyPrice;
        private String mYearlyPrice;
        private String mMetricEvent;
        private Object[] mMetricParams;
        /**
         * Set when the page is instantiated so updatePrices can redraw it. While it is null,
         * updatePrices only stores the data.
         */
        private View mView;
        private TextView mMonthlyPriceTextView;
        private TextView mYearlyPriceTextView;
        /**
         * Built by instantiateItem for the savings circle and started each time the circle is made
         * visible.
         */
        private Animator mAnimator;

        public ViewInfo(PremiumTier premiumTier, int layoutId, int detailsLayoutId, boolean isMonthlySelected, boolean isUpgrade,
                String metricEvent, Object[] metricParams) {
            mPremiumTier = premiumTier;
            mLayoutId = layoutId;
            mDetailsLayoutId = detailsLayoutId;
            mIsMonthlySelected = isMonthlySelected;
            mIsUpgrade = isUpgrade;
            mMetricEvent = metricEvent;
            mMetricParams = metricParams;
        }

        public PremiumTier getPremiumTier() {
            return mPremiumTier;
        }

        public int getLayoutId() {
            return mLayoutId;
        }

        public int getDetailsLayoutId() {
            return mDetailsLayoutId;
        }

        public int getMonthlyTrialDays() {
            return mMonthlyTrialDays;
        }

        public void setMonthlyTrialDays(int monthlyTrialDays) {
            mMonthlyTrialDays = monthlyTrialDays;
        }

        public String getLocaleCountry() {
            return mLocaleCountry;
        }

        public void setLocaleCountry(String localeCountry) {
            mLocaleCountry = localeCountry;
        }

        public boolean getIsPlayPrice() {
            return mIsPlayPrice;
        }

        public void setIsPlayPrice(boolean isPlayPrice) {
            mIsPlayPrice = isPlayPrice;
        }

        public int getYearlyTrialDays() {
            return mYearlyTrialDays;
        }

        public void setYearlyTrialDays(int yearlyTrialDays) {
            mYearlyTrialDays = yearlyTrialDays;
        }

        public String getMetricEvent() {
            return mMetricEvent;
        }

        public Object[] getMetricParams() {
            return mMetricParams;
        }

        public void setView(View view) {
            mView = view;
        }

        public View getView() {
            return mView;
        }

        public String getYearlyPrice() {
            return mYearlyPrice;
        }

        public void setYearlyPrice(String yearlyPrice) {
            mYearlyPrice = yearlyPrice;
        }

        public String getMonthlyPrice() {
            return mMonthlyPrice;
        }

        public void setMonthlyPrice(String monthlyPrice) {
            mMonthlyPrice = monthlyPrice;
        }

        public boolean getIsMonthlySelected() {
            return mIsMonthlySelected;
        }

        public void setIsMonthlySelected(boolean isMonthlySelected) {
            mIsMonthlySelected = isMonthlySelected;
        }

        public boolean getIsUpgrade() {
            return mIsUpgrade;
        }

        public void setIsUpgrade(boolean isUpgrade) {
            mIsUpgrade = isUpgrade;
        }

        public TextView getMonthlyPriceTextView() {
            return mMonthlyPriceTextView;
        }

        public void setMonthlyPriceTextView(TextView monthlyPriceTextView) {
            mMonthlyPriceTextView = monthlyPriceTextView;
        }

        public TextView getYearlyPriceTextView() {
            return mYearlyPriceTextView;
        }

        public void setYearlyPriceTextView(TextView yearlyPriceTextView) {
            mYearlyPriceTextView = yearlyPriceTextView;
        }

        public Animator getAnimator() {
            return mAnimator;
        }

        public void setAnimator(Animator animator) {
            mAnimator = animator;
        }

        /**
         * Does nothing until instantiateItem has created the animator, so calling it before the
         * page exists has no effect.
         */
        public void startAnimation() {
            if (mAnimator != null) {
                mAnimator.start();
            }
        }
    }

    /**
     * Slide duration in milliseconds, passed to Animation.setDuration.
     */
    private static final int SLIDER_TRANSLATION_DURATION = 50;
    /**
     * Distance the selector slides between the monthly and yearly halves, before conversion by
     * BatteryUtils.dpToPx. The converted value is both the animation offset and the initial
     * translationX for a yearly start.
     */
    private static final int BUTTON_SELECTOR_TRAVEL_DISTANCE = 107;
    FragmentActivity mActivity;
    private PremiumInAppBillingManager mPremiumInAppBillingManager;
    List<ViewInfo> mViewInfoList;
    /**
     * Upsell type logged when a TIER_2 page starts a trial.
     */
    private static final String UPSELL_TYPE_DP_SIDEMENU = "dp-sidemenu";

    /**
     * Overwritten by each instantiateItem call, so it refers to the try button of the most
     * recently instantiated page. The click listener disables this view and purchaseCompeted
     * re-enables it.
     */
    private View mTryButtonView;

    public PremiumMultiTierPagerAdapter(FragmentActivity activity, List<ViewInfo> viewInfoList, PremiumInAppBillingManager
            premiumInAppBillingManager) {
        mActivity = activity;
        mViewInfoList = viewInfoList;
        mPremiumInAppBillingManager = premiumInAppBillingManager;
    }

    @Override
    public int getCount() {
        return mViewInfoList.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {

        final ViewInfo viewInfo = mViewInfoList.get(position);
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the container's layout params apply, but the view
        // joins the container only later through addView.
        final View layout = inflater.inflate(viewInfo.getLayoutId(), container, false);

        // Only a TIER_2 page that is not an upgrade fills the includes text from the template with
        // the premium_plus name. Other pages keep the layout's text.
        if (viewInfo.getPremiumTier() == PremiumTier.TIER_2 && !viewInfo.getIsUpgrade()) {
            // DP TextView needs to be formatted
            TextView textView = (TextView) layout.findViewById(R.id.driver_protect_includes);
            textView.setText(mActivity.getString(R.string.prem_multi_tier_driver_protect_includes_new,
                mActivity.getString(R.string.premium_plus)));
        }

        // Try button layout
        final TextView textView = (TextView) layout.findViewById(R.id.button_text);
        if (textView != null) {
            // Sets the label for the starting plan. The selector listener calls updateTryText
            // again on every toggle.
            updateTryText(viewInfo, textView);
        }
        mTryButtonView = layout.findViewById(R.id.button_view);
        if (mTryButtonView != null) {
            mTryButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewInfo.getPremiumTier() == PremiumTier.TIER_2) {
                        PremiumUtils.logNoCommitmentTrialStarted(mActivity, UPSELL_TYPE_DP_SIDEMENU);
                    }
                    // The tier and plan type must be set before startCheckout so checkout uses
                    // this page's choice. The plan comes from the toggle state at click time, not
                    // at inflation.
                    mPremiumInAppBillingManager.setPremiumTier(viewInfo.getPremiumTier());
                    mPremiumInAppBillingManager.setPlanType(viewInfo.getIsMonthlySelected() ? PlanType.MONTH : PlanType.YEAR);
                    mPremiumInAppBillingManager.startCheckout();
                    // Made clickable again by purchaseCompeted()
                    mTryButtonView.setClickable(false);
                    // The product id metric is read after the tier and plan type have been set on
                    // the manager.
                    Analytics.trackEvent("premium-new-checkout", "productID",
                        mPremiumInAppBillingManager.getProductIdMetric());
                }
            });
        }
        // If crime/sex feature isn't enabled, don't show text saying it's included
        TextView crimeText = (TextView) layout.findViewById(R.id.crime_text);
        if (crimeText != null) {
            // Checked once per inflation, so a feature change only shows once the page is
            // instantiated again.
            if (!Features.isEnabledForActiveCircle(mActivity, "premiumCrimeSex")) {
                crimeText.setVisibility(View.GONE);
            }
        }

        // Details button layout
        View detailsButton = layout.findViewById(R.id.details_button);
        if (detailsButton != null) {
            detailsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Analytics page label: "upgradedriver" for upgrade pages, otherwise "driver"
                    // for TIER_2 and "plus" for every other tier.
                    String page = (viewInfo.getPremiumTier() == PremiumTier.TIER_2 ? "driver" : "plus");
                    Analytics.trackEvent("premium-promo-details", "page", viewInfo.getIsUpgrade() ? "upgradedriver" : page);
                    // Pop up window with detail info
                    View popupView = inflater.inflate(viewInfo.getDetailsLayoutId(), null);
                    // -1 is the MATCH_PARENT value for both width and height. The true flag makes
                    // the popup focusable, so it takes input until dismissed.
                    final PopupWindow popup = new PopupWindow(popupView, -1, -1, true);
                    popup.setAnimationStyle(R.style.PremiumDetailsPopupAnimation);
                    View downIcon = popupView.findViewById(R.id.down_icon);
                    if (downIcon != null) {
                        downIcon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                            }
                        });
                    }
                    View tosButton = popupView.findViewById(R.id.tos_button);
                    if (tosButton != null) {
                        tosButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = DensityUtils.getTosIntent();
                                mActivity.startActivity(intent);
                                Analytics.trackEvent("premium-new-tos");
                            }
                        });
                    }
                    // If crime/sex feature isn't enabled, don't show text saying it's included
                    LinearLayout crimeOptionsLayout = (LinearLayout) popupView.findViewById(R.id.crime_options_layout);
                    if (crimeOptionsLayout != null) {
                        if (!Features.isEnabledForActiveCircle(mActivity, "premiumCrimeSex")) {
                            crimeOptionsLayout.setVisibility(View.GONE);
                        }
                    }
                    TextView detailEmailBody = (TextView) popupView.findViewById(R.id.prem_detail_email_body);
                    if (detailEmailBody != null) {
                        detailEmailBody.setText(mActivity.getString(R.string.prem_detail_email_body) + " " +
                            mActivity.getString(R.string.english_only));
                    }
                    // Localization
                    TextView detailDriverProtect = (TextView) popupView.findViewById(R.id.driver_protect_includes);
                    if (detailDriverProtect != null) {
                        // The detail template may or may not take a %s argument. Only when it does
                        // is the tier name inserted and highlighted.
                        String showThisString = mActivity.getString(R.string.prem_detail_driver_protect_includes);
                        if (showThisString.contains("%s")) {
                            String replaceThisString = mActivity.getString(R.string.premium_plus);
                            String inLocaleLanguage = mActivity.getString(R.string.prem_detail_driver_protect_includes,
                                replaceThisString);
                            // Example: if the formatted text were "Includes all of Plus" and
                            // premium_plus were "Plus", first and startPosition are 16 and
                            // endPosition is 20, so the color span covers just the inserted name.
                            int first = inLocaleLanguage.indexOf(replaceThisString);
                            int startPosition = inLocaleLanguage.indexOf(replaceThisString);
                            int endPosition = startPosition + replaceThisString.length();
                            // A start of -1 means the name is not found in the formatted text.
                            // That case falls back to the multi-tier template instead of coloring
                            // anything.
                            if (first > -1 && endPosition > -1) {
                                SpannableString spannableString = new SpannableString(inLocaleLanguage);
                                spannableString.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color
                                    .prem_tier1_dark)), first, endPosition, 0);
                                detailDriverProtect.setText(spannableString);
                            } else { // failsafe
                                detailDriverProtect.setText(mActivity.getString(R.string
                                    .prem_multi_tier_driver_protect_includes_new, mActivity.getString(R.string.premium_plus)));
                            }
                        } else { // failsafe
                            detailDriverProtect.setText(mActivity.getString(R
                                .string.prem_multi_tier_driver_protect_includes_new, mActivity.getString(R.string.premium_plus)));
                        }
                    }
                    // Customizations for driver protect Lite
                    if (Features.isEnabledForAnyCircle(mActivity, "premiumDpLite")) {
                        LinearLayout crashDetailsLayout = (LinearLayout) popupView.findViewById(R
                            .id.crash_detection_emergency_reponse_layout);
                        if (crashDetailsLayout != null) {
                            crashDetailsLayout.setVisibility(View.GONE);
                        }
                        crashDetailsLayout = (LinearLayout) popupView.findViewById(R.id.driver_passenger_protection_layout);
                        if (crashDetailsLayout != null) {
                            crashDetailsLayout.setVisibility(View.GONE);
                        }
                        crashDetailsLayout = (LinearLayout) popupView.findViewById(R.id.extended_roadside_assitance_layout);
                        if (crashDetailsLayout != null) {
                            crashDetailsLayout.setVisibility(View.GONE);
                        }
                        crashDetailsLayout = (LinearLayout) popupView.findViewById(R.id.driver_care_support_layout);
                        if (crashDetailsLayout != null) {
                            crashDetailsLayout.setVisibility(View.GONE);
                        }
                    }
                    // Shown centered, with the page layout supplying the window to attach to.
                    popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
                }
            });
        }

        // The toggle is wired only when all three selector views exist; without them, the page
        // stays on its starting plan.
        final View priceSelectorLeft = layout.findViewById(R.id.price_selector_left);
        final View priceSelectorRight = layout.findViewById(R.id.price_selector_right);
        final View sliderButton = layout.findViewById(R.id.selector_button);

        final TextView monthPriceTextView = (TextView) layout.findViewById(R.id.month_price);
        final TextView yearPriceTextView = (TextView) layout.findViewById(R.id.year_price);

        int originalColor;
        // The tier sets both the highlight color for the selected price and the try button
        // background. Any tier other than TIER_2 gets the TIER_1 styling.
        switch(viewInfo.getPremiumTier()) {
            case TIER_1:
                originalColor = R.color.prem_tier1_light;
                mTryButtonView.setBackgroundResource(R.drawable.rounded_btn_purple);
                break;
            case TIER_2:
                originalColor = R.color.main_kiwi_500;
                mTryButtonView.setBackgroundResource(R.drawable.rounded_btn_green);
                break;
            default:
                originalColor = R.color.prem_tier1_light;
                mTryButtonView.setBackgroundResource(R.drawable.rounded_btn_purple);
                break;
        }

        // Highlights monthly first; a yearly start is corrected by updatePriceColors after the
        // page is added.
        monthPriceTextView.setTextColor(mActivity.getResources().getColor(originalColor));

        // Pixel distance shared by both animations and by the yearly start offset.
        final float travelDistance = BatteryUtils.dpToPx(mActivity.getResources(), (float) BUTTON_SELECTOR_TRAVEL_DISTANCE);
        if (priceSelectorLeft != null && priceSelectorRight != null && sliderButton != null) {

            final Animation monthlyAnimation;
            final Animation yearlyAnimation;

            // Offsets add to the slider's translationX, which is travelDistance d on a yearly
            // start. On a monthly start, monthly slides from +d to 0 and yearly from 0 to +d. On a
            // yearly start, monthly slides from 0 to -d and yearly from -d to 0. Either way, the
            // slider ends visually at 0 for monthly and d for yearly.
            if (viewInfo.getIsMonthlySelected()) {
                monthlyAnimation = buildTranslationAnimation(SLIDER_TRANSLATION_DURATION, travelDistance, 0.0f);
                yearlyAnimation = buildTranslationAnimation(SLIDER_TRANSLATION_DURATION, 0.0f, travelDistance);
            } else {
                monthlyAnimation = buildTranslationAnimation(SLIDER_TRANSLATION_DURATION, 0.0f, -travelDistance);
                yearlyAnimation = buildTranslationAnimation(SLIDER_TRANSLATION_DURATION, -travelDistance, 0.0f);
            }
            final int tierColor = originalColor;
            AnimationListener animationListener = new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Colors change only when the slide ends. By then the click handler has
                    // already flipped the selection, so the new plan gets highlighted.
                    updatePriceColors(viewInfo, monthPriceTextView, yearPriceTextView, tierColor);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
            monthlyAnimation.setAnimationListener(animationListener);
            yearlyAnimation.setAnimationListener(animationListener);

            // Both halves share one listener that toggles whichever half is tapped, so tapping the
            // already selected side also switches plans.
            OnClickListener selectorOnClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String page = (viewInfo.getPremiumTier() == PremiumTier.TIER_2 ? "driver" : "plus");
                    page = viewInfo.getIsUpgrade() ? "upgradedriver" : page;
                    if (!viewInfo.getIsMonthlySelected()) {
                        // The flag is flipped before the animation starts because the end listener
                        // and updateTryText both read it.
                        viewInfo.setIsMonthlySelected(true);
                        sliderButton.startAnimation(monthlyAnimation);
                        Analytics.trackEvent("premium-promo-toggle", "package", "month", "page", page);
                    } else {
                        viewInfo.setIsMonthlySelected(false);
                        sliderButton.startAnimation(yearlyAnimation);
                        Analytics.trackEvent("premium-promo-toggle", "package", "year", "page", page);
                    }
                    // Change button text if TRY is changed
                    updateTryText(viewInfo, textView);
                }
            };
            priceSelectorLeft.setOnClickListener(selectorOnClick);
            priceSelectorRight.setOnClickListener(selectorOnClick);
        }

        // Prices are drawn here only if updatePrices ran before this page was instantiated.
        // Otherwise the layout's own text remains until updatePrices is called.
        if (viewInfo.getMonthlyPrice() != null && viewInfo.getLocaleCountry() != null) {
            TextView priceTextView = (TextView) layout.findViewById(R.id.month_price);
            if (priceTextView != null) {
                viewInfo.setMonthlyPriceTextView(priceTextView);
                setMonthlyText(priceTextView, viewInfo.getMonthlyPrice(), viewInfo.getLocaleCountry(), viewInfo.getIsPlayPrice());
            }
        }
        if (viewInfo.getYearlyPrice() != null && viewInfo.getLocaleCountry() != null) {
            TextView priceTextView = (TextView) layout.findViewById(R.id.year_price);
            if (priceTextView != null) {
                viewInfo.setYearlyPriceTextView(priceTextView);
                setYearlyText(priceTextView, viewInfo.getYearlyPrice(), viewInfo.getLocaleCountry(), viewInfo.getIsPlayPrice());
            }
        }

        container.addView(layout);
        // Recorded so updatePrices can redraw this page later; destroyItem does not clear it.
        viewInfo.setView(layout);

        // A yearly start swaps the colors and moves the slider to the yearly side at once, without
        // animation.
        if (!viewInfo.getIsMonthlySelected()) {
            updatePriceColors(viewInfo, monthPriceTextView, yearPriceTextView, originalColor);
            sliderButton.setTranslationX(travelDistance);
        }

        TextView saveCircleTextView = (TextView) layout.findViewById(R.id.save_circle);
        if (saveCircleTextView != null) {
            // Initialize as invisible, animation can be called when we know the discount percent
            saveCircleTextView.setVisibility(View.GONE);
            // The savings circle takes the tier color as its background tint.
            BatteryUtils.tintBackground(mActivity.getResources(), saveCircleTextView, originalColor);
            // Stored so updatePrices can replay it when the circle reappears. The 400, 1.0f and
            // 0.7f arguments go to ViewAnimations.createScaleAnimator as given.
            viewInfo.setAnimator(ViewAnimations.createScaleAnimator(saveCircleTextView, 400, 1.0f, 0.7f));
            // Set up or re-set up savings circle
            if (viewInfo.getMonthlyPrice() != null && viewInfo.getYearlyPrice() != null && viewInfo.getLocaleCountry() != null) {
                // The circle appears only when a savings percent can be computed from both prices.
                if (setSavingsText(saveCircleTextView, viewInfo.getMonthlyPrice(), viewInfo.getYearlyPrice(),
                    viewInfo.getLocaleCountry(), viewInfo.getIsPlayPrice()
                )) {
                    saveCircleTextView.setVisibility(View.VISIBLE);
                    viewInfo.startAnimation();
                }
            }
        }

        // Init for driver protect Lite
        if (Features.isEnabledForAnyCircle(mActivity, "premiumDpLite")) {
            TextView tv = (TextView) layout.findViewById(R.id.crash_detection_text);
            if (tv != null) {
                tv.setText(R.string.weekly_driver_report);
            }
            tv = (TextView) layout.findViewById(R.id.drive_care_text);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        return layout;
    }

    /**
     * Picks the label in priority order. Upgrade pages say upgrade, TIER_2 with a positive
     * premiumNoCommitStatus value says subscribe, and every other case shows the trial days of the
     * selected plan. Example: with monthly selected, 7 monthly and 14 yearly trial days, the
     * template gets 7; after a toggle to yearly it gets 14.
     */
    private void updateTryText(ViewInfo viewInfo, TextView textView) {
        // Change button text if TRY is changed
        if (viewInfo.getIsUpgrade()) {
            textView.setText(mActivity.getResources().getString(R.string.upgrade_your_plan));
        } else if ((viewInfo.getPremiumTier() == PremiumTier.TIER_2) && Features.get(mActivity,
            "premiumNoCommitStatus") > 0) {
            textView.setText(R.string.subscribe);
        } else {
            int trialDays = (viewInfo.getIsMonthlySelected() ? viewInfo.getMonthlyTrialDays() : viewInfo.getYearlyTrialDays());
            textView.setText(mActivity.getResources().getString(R.string.prem_multi_tier_button_text, trialDays));
        }
    }

    /**
     * Shows the selected plan in the tier color and greys the other with
     * grape_background_disabled. It also sets matching content descriptions, so accessibility
     * services announce which plan is active. selectedColor is a color resource id, resolved here
     * through getColor.
     */
    private void updatePriceColors(ViewInfo viewInfo, TextView monthlyTextView, TextView yearlyTextView, int selectedColor) {
        if (viewInfo.getIsMonthlySelected()) {
            monthlyTextView.setTextColor(mActivity.getResources().getColor(selectedColor));
            monthlyTextView.setContentDescription(mActivity.getResources().getString(R.string.premium_monthly_enabled));
            yearlyTextView.setTextColor(mActivity.getResources().getColor(R.color.grape_background_disabled));
            yearlyTextView.setContentDescription(mActivity.getResources().getString(R.string.premium_yearly_disabled));
        } else {
            monthlyTextView.setTextColor(mActivity.getResources().getColor(R.color.grape_background_disabled));
            monthlyTextView.setContentDescription(mActivity.getResources().getString(R.string.premium_monthly_disabled));
            yearlyTextView.setTextColor(mActivity.getResources().getColor(selectedColor));
            yearlyTextView.setContentDescription(mActivity.getResources().getString(R.string.premium_yearly_enabled));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes only the view; the ViewInfo and the view references cached in it stay.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Slides horizontally from startX to endX over millis milliseconds. fillAfter keeps the view
     * drawn at endX once done, which is what leaves the slider on the chosen side, since its
     * translationX is not changed.
     */
    protected Animation buildTranslationAnimation(int millis, float startX, float endX) {
        Animation transAnimation = new TranslateAnimation(startX, endX, 0.0f, 0.0f);
        transAnimation.setDuration(millis);
        transAnimation.setFillAfter(true);
        return transAnimation;
    }

    /**
     * Stores new pricing in the page's ViewInfo. If the page is instantiated, it also redraws the
     * prices, savings circle and button text. Positions at or past the list size are ignored; the
     * position must not be negative.
     */
    public void updatePrices(int position, String monthlyPrice, String yearlyPrice, int monthlyTrialDays, int yearlyTrialDays,
            String localeCountry, boolean isPlayPrice) {
        if (position < mViewInfoList.size()) {
            ViewInfo viewInfo = mViewInfoList.get(position);
            if (viewInfo != null) {
                viewInfo.setMonthlyPrice(monthlyPrice);
                viewInfo.setYearlyPrice(yearlyPrice);
                viewInfo.setMonthlyTrialDays(monthlyTrialDays);
                viewInfo.setYearlyTrialDays(yearlyTrialDays);
                viewInfo.setLocaleCountry(localeCountry);
                viewInfo.setIsPlayPrice(isPlayPrice);
                View view = viewInfo.getView();
                if (view != null) {
                    TextView monthlyTextView = viewInfo.getMonthlyPriceTextView();
                    // Uses the cached text view if present, otherwise looks it up and caches it. A
                    // null lookup is cached as null, so the next call looks again.
                    if (monthlyTextView == null) {
                        monthlyTextView = (TextView) view.findViewById(R.id.month_price);
                        viewInfo.setMonthlyPriceTextView(monthlyTextView);
                    }
                    if (monthlyTextView != null) {
                        setMonthlyText(monthlyTextView, monthlyPrice, localeCountry, isPlayPrice);
                    }
                    TextView yearlyTextView = viewInfo.getYearlyPriceTextView();
                    if (yearlyTextView == null) {
                        yearlyTextView = (TextView) view.findViewById(R.id.year_price);
                        viewInfo.setYearlyPriceTextView(yearlyTextView);
                    }
                    if (yearlyTextView != null) {
                        setYearlyText(yearlyTextView, yearlyPrice, localeCountry, isPlayPrice);
                    }
                    // Update savings text
                    TextView saveCircleTextView = (TextView) view.findViewById(R.id.save_circle);
                    if (saveCircleTextView != null) {
                        if (setSavingsText(saveCircleTextView, monthlyPrice, yearlyPrice, localeCountry, isPlayPrice)) {
                            // Bring it back if it was hidden
                            if (saveCircleTextView.getVisibility() != View.VISIBLE) {
                                saveCircleTextView.setVisibility(View.VISIBLE);
                                viewInfo.startAnimation();
                            }
                        } else {
                            // Hidden whenever calcYearlySavings returns null for the new prices.
                            saveCircleTextView.setVisibility(View.GONE);
                        }
                    }
                    // Change button text if TRY is changed
                    TextView textView = (TextView) view.findViewById(R.id.button_text);
                    if (textView != null) {
                        updateTryText(viewInfo, textView);
                    }
                }
            }
        }
    }

    /**
     * Play prices are inserted as given. Other prices go through getCurrencyFormattedPrice with a
     * locale of the device language plus localeCountry; for example, language "en" and country
     * "GB" give Locale en_GB. Either way, the result fills the per-month label template.
     */
    public void setMonthlyText(TextView textView, String monthlyPrice, String localeCountry, boolean isPlayPrice) {
        if (isPlayPrice) {
            textView.setText(mActivity.getResources().getString(R.string.prem_multi_tier_per_month_label, monthlyPrice));
        } else {
            String formattedMonthPrice = PremiumInAppBillingManager.getCurrencyFormattedPrice(new Locale(mActivity.getResources()
                .getConfiguration().locale.getLanguage(), localeCountry), monthlyPrice);
            textView.setText(mActivity.getResources().getString(R.string.prem_multi_tier_per_month_label, formattedMonthPrice));
        }
    }

    /**
     * Shows the yearly plan as a per-month equivalent when getMonthlyPriceForYearlyPlan returns
     * one. Otherwise it uses the per-year label with the yearly price as given. The locale is the
     * device locale for Play prices, and device language plus localeCountry otherwise.
     */
    public void setYearlyText(TextView textView, String yearlyPrice, String localeCountry, boolean isPlayPrice) {
        Locale locale;
        if (isPlayPrice) {
            locale = mActivity.getResources().getConfiguration().locale;
        } else {
            locale = new Locale(mActivity.getResources().getConfiguration().locale.getLanguage(), localeCountry);
        }
        String yearPricePerYearString = mActivity.getResources().getString(R.string.prem_multi_tier_per_year_label, yearlyPrice);
        String equivalentMonthPrice = PremiumInAppBillingManager.getMonthlyPriceForYearlyPlan(locale, yearlyPrice);

        if (equivalentMonthPrice != null) {
            String perMonthString = mActivity.getString(R.string.prem_multi_tier_per_month_label, equivalentMonthPrice);

            // "12 months for" on the first line (shrunk), the per-month price below it
            String splitUpPriceString = mActivity.getString(R.string.x_months_for, 12);
            String composite = splitUpPriceString + "\n" + perMonthString;

            // The boundary is the length of the first line alone, so the 0.8 size span shrinks the
            // months line and stops before the newline, while the per-month price keeps full size.
            int priceBoundary = splitUpPriceString.length();
            SpannableString spanComposite = new SpannableString(composite);
            spanComposite.setSpan(new RelativeSizeSpan(0.8f), 0, priceBoundary, 0);
            textView.setText(spanComposite);
        } else {
            textView.setText(yearPricePerYearString);
        }
    }

    /**
     * Returns whether a savings percent exists and leaves the text view untouched when it does
     * not. intValue truncates the percent, so 19.7 shows as 19.
     */
    public boolean setSavingsText(TextView textView, String monthlyPrice, String yearlyPrice, String localeCountry,
            boolean isPlayPrice) {
        Locale locale;
        if (isPlayPrice) {
            locale = mActivity.getResources().getConfiguration().locale;
        } else {
            locale = new Locale(mActivity.getResources().getConfiguration().locale.getLanguage(), localeCountry);
        }
        BigDecimal savingsPercent = PremiumInAppBillingManager.calcYearlySavings(locale, monthlyPrice, yearlyPrice);
        if (savingsPercent != null) {
            // start is the %d position in the raw template, and end is the first % in the
            // formatted text. Example: with a template "Save %d%%" and 20, start is 5 and the
            // result is "Save 20%". end is then 7, raised to 8, so "20%" is enlarged by 1.2 and
            // bolded. If start is not before end, the plain text is used.
            int start = mActivity.getResources().getString(R.string.save_percent).indexOf("%d");
            String resultString = mActivity.getResources().getString(R.string.save_percent, savingsPercent.intValue());
            int end = resultString.indexOf("%");
            if (start >= 0 && end >= 0 && start < end) {
                end += 1;
                SpannableString spannedResult = new SpannableString(resultString);
                spannedResult.setSpan(new RelativeSizeSpan(1.2f), start, end, 0);
                spannedResult.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

                textView.setText(spannedResult);
            } else {
                textView.setText(resultString);
            }
        }
        return savingsPercent != null;
    }

    /**
     * Re-enables the try button that the click listener disabled, which is the button of the most
     * recently instantiated page.
     */
    public void purchaseCompeted() {
        mTryButtonView.setClickable(true);
    }
}
