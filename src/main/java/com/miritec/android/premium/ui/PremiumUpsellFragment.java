/*
 * Shows a swipeable screen that offers premium plans for the active circle and passes purchases to
 * a billing manager. The static start helpers pack the options into an arguments bundle. onCreate
 * reads those options, captures the active circle and starts the billing manager. onCreateView
 * then builds a list of slide descriptions from three inputs: the circle's tier, premium status
 * JSON cached in shared preferences, and the driver-behavior flag. It gives that list to a pager
 * adapter, picks the starting slide, and wires up the arrows and the page indicator. Billing
 * callbacks later refresh slide prices by list position or close the screen, so the slide order
 * (plus first, then driver) must stay fixed.
 */
package com.miritec.android.premium.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.google.gson.Gson;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the billing listener, so price refreshes and purchase results from the manager come
 * back into this fragment.
 */
public class PremiumUpsellFragment extends Life360Fragment implements PremiumInAppBillingManager.IABListener {
    protected final String LOG_TAG = PremiumUpsellFragment.class.getSimpleName();
    private static final String EXTRA_SHOW_PREMIUM_ON_UPGRADE = "EXTRA_SHOW_PREMIUM_ON_UPGRADE";
    private static final String EXTRA_PROMO_TYPE = "EXTRA_PROMO_TYPE";
    /**
     * Captured once in onCreate; every later lookup uses this id, so the screen stays tied to the
     * circle that was active when it opened.
     */
    private String mCircleId;

    /**
     * Stays null when the circle was missing in onCreate, and is reset to null in onDestroy; every
     * lifecycle forwarder checks for null first.
     */
    private PremiumInAppBillingManager mPremiumInAppBillingManager;
    /**
     * Null when the caller passed no promo type; when set, it decides which slide is shown first.
     */
    protected PremiumUpsellHookDialog.PremiumPromoType mPromoType;
    private boolean mShowPremiumOnUpgrade;
    /**
     * Assigned only when at least one slide was built; both purchase callbacks call into it.
     */
    private PremiumMultiTierPagerAdapter adapter;
    private ViewPager mViewPager;
    /**
     * Assigned after the page listener is registered, but before the pager's current item is set,
     * because the listener reads it when a page is selected.
     */
    private CirclePageIndicator mIndicator;
    private ImageView mCloseButton;

    /**
     * Same as the three-argument form with no promo type, so the default slide then depends only
     * on the driver-behavior flag.
     */
    public static void start(Context activity, boolean showPremiumOnUpgrade) {
        start(activity, showPremiumOnUpgrade, null);
    }

    public static void start(Context activity, boolean showPremiumOnUpgrade, PremiumUpsellHookDialog.PremiumPromoType promoType) {
        MainFragmentActivity.start(activity, PremiumUpsellFragment.class, createBundle(showPremiumOnUpgrade, promoType));
    }

    /**
     * Hosts the fragment in the map activity rather than the generic fragment activity; otherwise
     * the arguments match start().
     */
    public static void startFromLaunch(Context activity, boolean showPremiumOnUpgrade) {
        MainMapActivity.startWithFragment(activity, PremiumUpsellFragment.class, createBundle(showPremiumOnUpgrade, null));
    }

    public static void startFromLaunch(Context activity, boolean showPremiumOnUpgrade, PremiumUpsellHookDialog.PremiumPromoType promoType) {
        MainMapActivity.startWithFragment(activity, PremiumUpsellFragment.class, createBundle(showPremiumOnUpgrade, promoType));
    }

    /**
     * The caller gets RESULT_OK back when a purchase completes, because purchaseCompleted sets
     * that result before finishing.
     */
    public static void startForResult(Fragment fragment, int requestCode, boolean showPremiumOnUpgrade) {
        MainFragmentActivity.startForResult(fragment, PremiumUpsellFragment.class, createBundle(showPremiumOnUpgrade, null), requestCode);
    }

    /**
     * The promo type is stored as its enum name and restored with valueOf in onCreate. It is
     * omitted when null, which leaves mPromoType null on the receiving side.
     */
    public static Bundle createBundle(boolean showPremiumOnUpgrade, PremiumUpsellHookDialog.PremiumPromoType promoType) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SHOW_PREMIUM_ON_UPGRADE, showPremiumOnUpgrade);
        if (promoType != null) {
            bundle.putString(EXTRA_PROMO_TYPE, promoType.name());
        }
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The circle can be null here, for example when the id no longer matches a known circle;
        // that case is handled below by closing the activity.
        mCircleId = getCirclesManager().getActiveCircleId();
        Circle circle = getCirclesManager().getCircle(mCircleId);

        Bundle args = getArguments();
        if (args != null) {
            mShowPremiumOnUpgrade = args.getBoolean(EXTRA_SHOW_PREMIUM_ON_UPGRADE);
            String promoTypeString = getArguments().getString(EXTRA_PROMO_TYPE);
            if (promoTypeString != null) {
                // valueOf throws IllegalArgumentException for a string that names no constant;
                // bundles from createBundle always hold a valid name().
                mPromoType = PremiumUpsellHookDialog.PremiumPromoType.valueOf(promoTypeString);
            }
        }
        // With no circle, no billing manager is created and the whole activity closes after a
        // toast.
        if (circle != null) {
            mPremiumInAppBillingManager = new PremiumInAppBillingManager(this, circle);
            mPremiumInAppBillingManager.setIABListener(this);
            // init runs after the listener is set so that callbacks raised during initialization
            // reach this fragment.
            mPremiumInAppBillingManager.init();
        } else {
            Toast.makeText(mActivity, R.string.could_not_access_circle, Toast.LENGTH_LONG).show();
            mActivity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateViewMultiTier(inflater, container, savedInstanceState);
    }

    /**
     * Always returns the inflated root view, even on the paths that call finish() and leave the
     * pager unconfigured.
     */
    public View onCreateViewMultiTier(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean showPlusSlide;
        boolean showDriverSlide;
        final int driverProtectLayout;

        // The action bar is hidden on this screen, although onResume still sets its title if one
        // exists.
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }

        View rootView = inflater.inflate(R.layout.premium_upsell_multi_tier, container, false);

        // Looked up again because the circle may have been removed between onCreate and view
        // creation.
        final Circle circle = getCirclesManager().getCircle(mCircleId);
        if (circle == null) {
            finish();
        } else {
            mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            mCloseButton = (ImageView) rootView.findViewById(R.id.back_icon);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.onBackPressed();
                }
            });

            final List<PremiumMultiTierPagerAdapter.ViewInfo> viewInfoList = new ArrayList<PremiumMultiTierPagerAdapter.ViewInfo>();

            PremiumInAppBillingManager.PremiumTier tier = PremiumInAppBillingManager.tierFromString(circle.getTier());

            // A TIER_2 circle has nothing higher to buy, so the screen closes straight away.
            if (tier == PremiumInAppBillingManager.PremiumTier.TIER_2) {
                // user is tier 2 can't upgrade
                finish();
            } else {
                // display upsell

                // get the latest premium status information
                SharedPreferences prefs = mActivity.getSharedPreferences("com.miritec.android.premium.premium_status_data", Context.MODE_PRIVATE);
                // When no cached JSON exists, premiumStatus stays null and slides are built
                // without prices; premiumStatusUpdated can fill them in later.
                String premium_status_json = prefs.getString("premium_status", null);

                PremiumStatus premiumStatus = null;
                if (premium_status_json != null) {
                    Gson gson = new Gson();
                    premiumStatus = gson.fromJson(premium_status_json, PremiumStatus.class);
                }

                // This checks the raw tier string, not the parsed enum; only circles with no tier
                // at all get the plus slide.
                if (circle.getTier() == null) {
                    //user is on the free tier, show plus
                    PremiumMultiTierPagerAdapter.ViewInfo info = new PremiumMultiTierPagerAdapter.ViewInfo(
                            PremiumInAppBillingManager.PremiumTier.TIER_1,
                            R.layout.premium_multi_tier_slide_plus,
                            R.layout.premium_multi_tier_detail_plus,
                            false,
                            false, "premium-promo-show", new Object[]{"page", "plus"}
                            );

                    // Each price is looked up through the product id that the status maps to
                    // TIER_1 monthly or yearly.
                    if (premiumStatus != null) {

                        info.setMonthlyPrice(premiumStatus.getPrice(premiumStatus
                                .getMonthlyProductId(PremiumInAppBillingManager.PremiumTier.TIER_1)));

                        info.setYearlyPrice(premiumStatus.getPrice(premiumStatus
                                .getYearlyProductId(PremiumInAppBillingManager.PremiumTier.TIER_1)));

                        info.setMonthlyTrialDays(premiumStatus
                                .getMonthTrialDaysForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_1));
                        info.setYearlyTrialDays(premiumStatus
                                .getYearTrialDaysForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_1));
                        info.setLocaleCountry(premiumStatus.getLocaleForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_1));

                        info.setIsPlayPrice(premiumStatus.isPlayPrices());
                    }

                    // When added, the plus slide is always first in the list, which the indicator
                    // colors and price refresh positions depend on.
                    viewInfoList.add(info);
                }

                // The driver slide depends only on this flag, so a free circle with the flag on
                // gets two slides: [plus, driver].
                if (DriverBehaviorService.isDriverBehaviorFlagOn(mActivity)) {

                    // display the driver behavior or upgrade slide if the flag is turned on
                    boolean isUpgrade = (circle.getSkuId()!=null);

                    // A circle that already has a SKU id is treated as an upgrade, which selects
                    // the upgrade layout and the "upgradedriver" metric page.
                    if (isUpgrade) {
                        driverProtectLayout = R.layout.premium_multi_tier_slide_driver_protect_upgrade;
                    } else {
                        driverProtectLayout = R.layout.premium_multi_tier_slide_driver_protect;
                    }

                    PremiumMultiTierPagerAdapter.ViewInfo info = new PremiumMultiTierPagerAdapter.ViewInfo(
                            PremiumInAppBillingManager.PremiumTier.TIER_2,
                            driverProtectLayout,
                            R.layout.premium_multi_tier_detail_driver_protect,
                            false,
                            isUpgrade,
                            "premium-promo-show",
                            new Object[]{"page", isUpgrade ? "upgradedriver" : "driver"});

                    // The upgrade state is set both through the constructor argument and through
                    // this setter.
                    info.setIsUpgrade(isUpgrade);

                    if (premiumStatus != null) {

                        info.setMonthlyPrice(premiumStatus.getPrice(premiumStatus
                                .getMonthlyProductId(PremiumInAppBillingManager.PremiumTier.TIER_2)));

                        info.setYearlyPrice(premiumStatus.getPrice(premiumStatus
                                .getYearlyProductId(PremiumInAppBillingManager.PremiumTier.TIER_2)));

                        info.setMonthlyTrialDays(premiumStatus
                                .getMonthTrialDaysForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_2));
                        info.setYearlyTrialDays(premiumStatus
                                .getYearTrialDaysForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_2));
                        info.setLocaleCountry(premiumStatus.getLocaleForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_2));
                        info.setIsPlayPrice(premiumStatus.isPlayPrices());
                    }

                    viewInfoList.add(info);

                }

                // Empty when the circle has a tier other than TIER_2 and the driver flag is off,
                // because neither slide was added.
                if (viewInfoList.isEmpty()) {
                    // no upsell to show. Bail
                    finish();
                } else {
                    // determine the default slide
                    int defaultPage = 0;


                    if (mPromoType != null) {

                        // PLACES, HISTORY, CRIME and PLUS_GENERAL point to the plus slide; any
                        // other promo type points to the driver slide.
                        switch (mPromoType) {
                            case PLACES:
                            case HISTORY:
                            case CRIME:
                            case PLUS_GENERAL:
                                // go to plus slide
                                showPlusSlide = true;
                                showDriverSlide = false;
                                break;
                            default:
                                // everything goes to driver protection
                                showPlusSlide = false;
                                showDriverSlide = true;
                        }

                        // One of the two flags is always true after the switch, so containsView
                        // always ends up holding a layout id.
                        int containsView = -1;
                        if (showPlusSlide) {
                            containsView = R.layout.premium_multi_tier_slide_plus;
                        } else if (showDriverSlide) {
                            // This matches only the non-upgrade driver layout; a slide built with
                            // the upgrade layout is not found, so defaultPage stays 0.
                            containsView = R.layout.premium_multi_tier_slide_driver_protect;
                        }

                        if (containsView > -1) {
                            // If no slide uses the wanted layout, for example a plus promo on a
                            // circle that already has a tier, defaultPage stays 0.
                            for (PremiumMultiTierPagerAdapter.ViewInfo viewInfoListItem : viewInfoList) {
                                if (viewInfoListItem.getLayoutId() == containsView) {
                                    defaultPage = viewInfoList.indexOf(viewInfoListItem);
                                }
                            }
                        }


                    } else if (DriverBehaviorService.isDriverBehaviorFlagOn(mActivity)) {


                        // With no promo type and the flag on, this prefers the driver slide. For
                        // the list [plus, driver] the match is at index 1, so the screen opens on
                        // the driver slide.
                        for (PremiumMultiTierPagerAdapter.ViewInfo viewInfoListItem : viewInfoList) {
                            if (viewInfoListItem.getLayoutId() == R.layout.premium_multi_tier_slide_driver_protect) {
                                defaultPage = viewInfoList.indexOf(viewInfoListItem);
                            }
                        }
                    }

                    final View leftArrow = rootView.findViewById(R.id.arrow_left);
                    final View rightArrow = rootView.findViewById(R.id.arrow_right);

                    leftArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // arrowScroll moves the pager by one page in the given direction.
                            mViewPager.arrowScroll(View.FOCUS_LEFT);
                        }
                    });
                    rightArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mViewPager.arrowScroll(View.FOCUS_RIGHT);
                        }
                    });

                    // The adapter gets the billing manager so the slides can start purchases
                    // through it.
                    adapter = new PremiumMultiTierPagerAdapter(getActivity(), viewInfoList, mPremiumInAppBillingManager);
                    mViewPager.setAdapter(adapter);
                    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            // handling alpha changes between slides
                            PremiumMultiTierPagerAdapter.ViewInfo currentSlide = viewInfoList.get(position);

                            // A slide's view can be null until the adapter has created it, so null
                            // views are skipped.
                            if(currentSlide.getView()!=null) {
                                // scroll right to left
                                currentSlide.getView().setAlpha(1.0f - (positionOffset * 0.75f));
                            }
                            // The last slide has no neighbor to its right, so this guard keeps the
                            // get() in range.
                            if (position < viewInfoList.size()-1) {

                                PremiumMultiTierPagerAdapter.ViewInfo slideToTheRight = viewInfoList.get(position+1);

                                if(slideToTheRight.getView()!=null) {
                                    slideToTheRight.getView().setAlpha(0.25f + (positionOffset * 0.75f));
                                }
                            }

                        }

                        @Override
                        public void onPageSelected(int i) {

                            // Each selected slide logs its metric and reports to the tracker
                            // whether it is the TIER_2 slide.
                            PremiumMultiTierPagerAdapter.ViewInfo currentSlide = viewInfoList.get(i);

                            logViewInfoEvent(currentSlide);

                            AppboyTracker.trackUpsellViewed(mActivity, currentSlide.getPremiumTier() == PremiumInAppBillingManager.PremiumTier.TIER_2);

                            updateNavigationArrows(i, viewInfoList.size(), leftArrow, rightArrow);

                            // The indicator color follows the page position, not the slide's tier:
                            // index 0 uses the tier 1 color, index 1 the kiwi color, and anything
                            // beyond that gray.
                            switch (i) {
                                case 0:
                                    mIndicator.setFillColor(getResources().getColor(R.color.prem_tier1_light));
                                    break;
                                case 1:
                                    mIndicator.setFillColor(getResources().getColor(R.color.main_kiwi_500));
                                    break;
                                default:
                                    mIndicator.setFillColor(getResources().getColor(R.color.gray));
                                    break;
                            }

                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    });

                    // Snap makes the indicator jump to the selected page instead of following the
                    // scroll.
                    mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
                    mIndicator.setViewPager(mViewPager);
                    mIndicator.setSnap(true);

                    // With a single slide there is nothing to page through, so the indicator is
                    // hidden but keeps its space.
                    if (viewInfoList.size() == 1) {
                        mIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        mIndicator.setFillColor(getResources().getColor(R.color.prem_tier1_light));
                    }

                    // Arrow state and the metric event are applied directly for the starting slide
                    // below, rather than relying on the page listener.
                    mViewPager.setCurrentItem(defaultPage);

                    updateNavigationArrows(defaultPage, viewInfoList.size(), leftArrow, rightArrow);

                    logViewInfoEvent(viewInfoList.get(defaultPage));


                }
            }
        }
        return rootView;
    }

    /**
     * Logs nothing when the slide has no metric event; parameters are sent only when the slide
     * provides them.
     */
    private void logViewInfoEvent(PremiumMultiTierPagerAdapter.ViewInfo viewInfo) {
        // trigger metric event
        String metricEvent = viewInfo.getMetricEvent();
        if (metricEvent != null) {
            Object[] metricParams = viewInfo.getMetricParams();
            if (metricParams != null) {
                Analytics.logEvent(metricEvent, metricParams);
            } else {
                Analytics.logEvent(metricEvent);
            }
        }
    }

    /**
     * A single view is checked first, because index 0 is then both the first and the last.
     * Example: totalViews 2 and viewVisible 1 shows the left arrow and hides the right one.
     */
    private void updateNavigationArrows(int viewVisible, int totalViews, View leftArrow, View rightArrow) {

        // handle left and right arrow directions
        if (totalViews == 1) {
            // only one upsell, nothing to navigate to
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        } else if (viewVisible == 0) {
            // visible screen is the left-most screen
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.VISIBLE);
        } else if (viewVisible == totalViews - 1) {
            // visible screen is the right-most screen
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.GONE);
        } else {
            // visible screen is the middle screen
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Ignored unless the fragment is resumed, and the update is posted to the UI thread because it
     * changes views held by the adapter.
     */
    @Override
    public void premiumStatusUpdated(final PremiumStatus premiumStatus) {
        if (isResumed()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PremiumMultiTierPagerAdapter pagerAdapter = (PremiumMultiTierPagerAdapter) mViewPager.getAdapter();

                    // Slides are addressed by position. TIER_1 prices go to index 0 unless the
                    // circle resolves to TIER_1; TIER_2 prices then go to the next index when the
                    // driver flag is on. Example: a non-TIER_1 circle with the flag on updates
                    // index 0 with TIER_1 prices and index 1 with TIER_2 prices.
                    int startingIndex = 0;

                    // The circle is looked up again at refresh time so its current tier decides
                    // which slides receive prices.
                    Circle circle = getCirclesManager().getCircle(mCircleId);
                    PremiumInAppBillingManager.PremiumTier tier = PremiumInAppBillingManager.tierFromString(circle.getTier());

                    if (tier != PremiumInAppBillingManager.PremiumTier.TIER_1) {
                        pagerAdapter.updatePrices(startingIndex,
                                premiumStatus.getPrice(premiumStatus.getMonthlyProductId(PremiumInAppBillingManager.PremiumTier.TIER_1)),
                                premiumStatus.getPrice(premiumStatus.getYearlyProductId(PremiumInAppBillingManager.PremiumTier.TIER_1)),
                                premiumStatus.getMonthTrialDaysForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_1),
                                premiumStatus.getYearTrialDaysForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_1),
                                premiumStatus.getLocaleForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_1),
                                premiumStatus.isPlayPrices());

                        startingIndex += 1;
                    }

                    // This uses the same flag check as view creation, so the TIER_2 slide receives
                    // prices only if it was built.
                    if (DriverBehaviorService.isDriverBehaviorFlagOn(mActivity)) {
                        pagerAdapter.updatePrices(startingIndex,
                                premiumStatus.getPrice(premiumStatus.getMonthlyProductId(PremiumInAppBillingManager.PremiumTier.TIER_2)),
                                premiumStatus.getPrice(premiumStatus.getYearlyProductId(PremiumInAppBillingManager.PremiumTier.TIER_2)),
                                premiumStatus.getMonthTrialDaysForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_2),
                                premiumStatus.getYearTrialDaysForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_2),
                                premiumStatus.getLocaleForPremiumTier(PremiumInAppBillingManager.PremiumTier.TIER_2),
                                premiumStatus.isPlayPrices());
                    }

                }
            });
        }
    }

    /**
     * Sets the OK result for callers that used startForResult, optionally opens the premium
     * screen, closes this activity, and then notifies the adapter.
     */
    @Override
    public void purchaseCompleted() {
        if (mShowPremiumOnUpgrade) {
            PremiumFragment.start(mActivity);
        }

        // give the owner activity an OK flag
        mActivity.setResult(Activity.RESULT_OK);

        // close upsell, it no longer needs to be shown!
        mActivity.finish();
        adapter.purchaseCompeted();
    }

    /**
     * A cancelled purchase calls the same adapter method as a completed one, but leaves the
     * activity open.
     */
    @Override
    public void purchaseCancelled() {

        adapter.purchaseCompeted();

    }

    /**
     * The billing manager's resume hook runs only while a manager exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().setTitle(getString(R.string.premium_title));
        }

        if (mPremiumInAppBillingManager != null) {
            mPremiumInAppBillingManager.onResumeHandler();
        }
    }

    /**
     * Mirrors onResume so the billing manager's pause and resume calls stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPremiumInAppBillingManager != null) {
            mPremiumInAppBillingManager.onPauseHandler();
        }
    }

    /**
     * The manager is destroyed and set to null, so any later lifecycle forwarding skips it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPremiumInAppBillingManager != null) {
            mPremiumInAppBillingManager.destroy();
            mPremiumInAppBillingManager = null;
        }

    }

    /**
     * Every activity result that reaches this fragment is passed to the billing manager together
     * with its request code, when a manager exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPremiumInAppBillingManager != null) {
            mPremiumInAppBillingManager.onActivityResultHandler(requestCode, resultCode, data);
        }
    }

    /**
     * Closes the screen when the captured circle no longer exists; a circle that merely stopped
     * being active is kept.
     */
    @Override
    protected void invalidateData(Intent intent) {
        if (!getCirclesManager().hasCircle(mCircleId)) {
            finish();
        }
    }

    /**
     * The only action listed is the circles-updated broadcast.
     */
    @Override
    protected String[] getActionListenerList() {
        return new String[]{
                ".CustomIntent.ACTION_CIRCLES_UPDATED"
        };
    }

}
