/*
 * Checks the Premium tour screens, the upsell and card checkout against a local Backend, with the
 * server's feature flags deciding what is shown. signedInWithCircle stores the circle and waits
 * for the flags, so any flag a test sets must be set before it is called. Tour pages are read by
 * moving the ViewPager, idling the main looper and fetching the page fragment by its pager tag.
 * Purchases run against an empty billing stub or a refused card checkout, and every test ends with
 * the circle still free.
 */
package com.miritec.android.premium.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.android.premium.CheckoutPremium;
import com.miritec.android.premium.CheckoutPremiumInfo;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Ann signed in with her circle stored, and the server's flags loaded. */
    private void signedInWithCircle() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Family");
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        // Waits until the flags fetched from the server have arrived, shown by skuCrime reading
        // zero or more.
        TestApp.waitFor(() -> Features.get(app, "skuCrime", null) >= 0);
    }

    private static <T extends Activity> T start(Class<T> type) {
        // setup() runs the activity through create, start and resume, so its views are laid out
        // and listeners are set.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** A click; then the main looper runs, as ButterKnife's click guard waits for it. */
    private static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the pager's page, shown. */
    private static View page(FragmentActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Moving without smooth scrolling keeps the change immediate; the idle then lets the
        // adapter attach the page fragment.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so the fragment is looked up by its position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
    }

    private static int pages(Activity activity) {
        // The page count comes from the adapter, so pages not yet created are counted too.
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount();
    }

    @Test
    public void plusLandingExploreOpensTheTour() {
        PremiumPlusFUELandingActivity landing = start(PremiumPlusFUELandingActivity.class);
        View root = landing.getWindow().getDecorView();

        // No flags are loaded here, so the landing shows the intl message.
        assertEquals(landing.getString(R.string.plus_fue_landing_msg_intl), text(root, R.id.message_body));
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_explore).getVisibility());
        click(root.findViewById(R.id.btn_explore));

        assertEquals(PremiumPlusFUEActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        // The landing finishes as it opens the tour, so back does not return to it.
        assertTrue(landing.isFinishing());
    }

    @Test
    public void plusTourShowsItsPagesAndClosesFromTheLast() {
        PremiumPlusFUEActivity tour = start(PremiumPlusFUEActivity.class);

        // Without flags the tour has three pages; the crime page uses its intl title.
        assertEquals(3, pages(tour));
        View first = page(tour, 0);
        assertEquals(tour.getString(R.string.prem_multi_tier_unlimited_places), text(first, R.id.header_text));
        assertEquals(tour.getString(R.string.plus_fue_place_title), text(first, R.id.title_text));
        assertEquals(tour.getString(R.string.plus_fue_history_title), text(page(tour, 1), R.id.title_text));
        View last = page(tour, 2);
        assertEquals(tour.getString(R.string.plus_fue_crime_title_intl), text(last, R.id.title_text));
        // The back icon on the last page closes the tour.
        click(last.findViewById(R.id.back_icon));
        assertTrue(tour.isFinishing());
    }

    @Test
    public void driverLandingTurnsOnDrivingAnalysisAndExploreOpensTheTour() throws Exception {
        // Set before signing in, so the flags fetched during sign-in include it.
        backend.server.setFlag("driverBehavior", 1);
        signedInWithCircle();
        TestApp.waitFor(() -> DriverBehaviorService.isDriverBehaviorFlagOn(app));

        PremiumPostPurchaseLandingActivity landing = start(PremiumPostPurchaseLandingActivity.class);
        View root = landing.getWindow().getDecorView();

        assertEquals(landing.getString(R.string.premium_fue_landing_title_new, landing.getString(R.string.life360_driver_protect)),
                text(root, R.id.title_text));
        // The landing turns driving analysis on by starting DriverBehaviorService with the
        // analysis extra set to true.
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals(DriverBehaviorService.class.getName(), toggle.getComponent().getClassName());
        assertTrue(toggle.getBooleanExtra("EXTRA_IS_ANALYSIS_ON", false));
        click(root.findViewById(R.id.action_button));
        assertEquals(PremiumPostPurchaseActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(landing.isFinishing());
    }

    @Test
    public void driverTourShowsItsPagesAndClosesFromTheLast() {
        PremiumPostPurchaseActivity tour = start(PremiumPostPurchaseActivity.class);

        // With no flags the driver tour has four pages: crash detection, safe drive, roadside
        // assistance and the Plus promotion.
        assertEquals(4, pages(tour));
        assertEquals(tour.getString(R.string.premium_fue_crash_detection_title), text(page(tour, 0), R.id.title_text));
        assertEquals(tour.getString(R.string.premium_fue_safe_drive_title), text(page(tour, 1), R.id.title_text));
        assertEquals(tour.getString(R.string.premium_fue_roadside_assistance_title), text(page(tour, 2), R.id.title_text));
        View last = page(tour, 3);
        assertEquals(tour.getString(R.string.premium_promo_plus_tier), text(last, R.id.title_text));
        assertEquals(tour.getString(R.string.premium_fue_plus_msg_new, tour.getString(R.string.premium_promo_plus_tier)),
                text(last, R.id.description_text));
        // The first page hides its back icon but keeps its space, as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, page(tour, 0).findViewById(R.id.back_icon).getVisibility());
        click(last.findViewById(R.id.back_icon));
        assertTrue(tour.isFinishing());
    }

    @Test
    public void flagsChooseTheToursPages() throws Exception {
        // skuCrime switches to the non-intl texts; premiumDpLite trims the driver tour.
        backend.server.setFlag("skuCrime", 1);
        backend.server.setFlag("premiumDpLite", 1);
        signedInWithCircle();
        // Waits until skuCrime is on for the active circle, not only loaded.
        TestApp.waitFor(() -> Features.isEnabledForActiveCircle(app, "skuCrime"));

        PremiumPlusFUELandingActivity landing = start(PremiumPlusFUELandingActivity.class);
        assertEquals(landing.getString(R.string.plus_fue_landing_msg), text(landing.getWindow().getDecorView(), R.id.message_body));
        PremiumPlusFUEActivity plus = start(PremiumPlusFUEActivity.class);
        assertEquals(plus.getString(R.string.plus_fue_crime_title), text(page(plus, 2), R.id.title_text));
        // Driver protect lite: no crash detection and roadside pages.
        PremiumPostPurchaseActivity driver = start(PremiumPostPurchaseActivity.class);
        // With the lite flag the driver tour keeps two pages, starting with safe drive.
        assertEquals(2, pages(driver));
        assertEquals(driver.getString(R.string.premium_fue_safe_drive_title), text(page(driver, 0), R.id.title_text));
    }

    @Test
    public void upsellShowsAFreeCircleAndAPurchaseEndsWithoutPremium() throws Exception {
        signedInWithCircle();
        // What Google Play's billing service answers here: nothing to buy, nothing owned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PremiumStatus.getServiceIntent(),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        // false and null make the upsell open for the stored active circle with no preset plan.
        Intent intent = MainFragmentActivity.createIntent(app, PremiumUpsellFragment.class, PremiumUpsellFragment.createBundle(false, null));
        MainFragmentActivity upsell = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        // Waits until the billing manager has saved Google Play's answer, which the upsell needs
        // before it can offer anything.
        TestApp.waitFor(() -> app.getSharedPreferences(PremiumInAppBillingManager.FILE_PREMIUM_STATUS_RESPONSE, 0)
                .contains(PremiumInAppBillingManager.PREMIUM_RESPONSE_KEY));
        View root = upsell.getWindow().getDecorView();

        // A free circle is offered Plus (only), with its button to buy it.
        assertEquals(1, pages(upsell));
        // The buy button for the Plus plan, the upsell's only page.
        View buy = root.findViewById(R.id.button_view);
        click(buy);

        // Google Play sells nothing: the app offers the other ways to pay, and nothing unlocked.
        AlertDialog howToPay = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(howToPay.isShowing());
        assertEquals(upsell.getString(R.string.iap_how_to_pay), shadowOf(howToPay).getMessage().toString());
        // Nothing is started: the dialog is the only answer to the click.
        assertNull(shadowOf(upsell).getNextStartedActivity());
        assertFalse(upsell.isFinishing());
        assertFalse(CircleManager.getInstance(app).getActiveCircle().isPremium());
        // The server also lists nothing as owned.
        assertTrue(Life360Platform.getInterface(app).getPremiumStatus().execute().body().getOwned().isEmpty());
    }

    @Test
    public void creditCardPurchaseIsRefusedAndTheCircleStaysFree() throws Exception {
        signedInWithCircle();
        CheckoutPremiumInfo card = new CheckoutPremiumInfo();
        // A monthly plan with sku 2 and a card number, sent through the card checkout.
        card.plan_type = "month";
        card.sku_id = "2";
        card.card_number = "4111111111111111";

        try {
            CheckoutPremium.send(app, card);
            // AssertionError is not an IllegalStateException, so it escapes the catch and fails
            // the test when send returns.
            throw new AssertionError("the purchase went through");
        } catch (IllegalStateException e) {
            // The refusal is raised by send itself, with this exact message.
            assertEquals("Purchases are not available", e.getMessage());
        }
        String circleId = CircleManager.getInstance(app).getActiveCircleId();
        // The server still reports the circle as not premium.
        assertFalse(Life360Platform.getInterface(app).getCircle(circleId).execute().body().isPremium());
    }

    @Test
    public void upsellWithoutACircleSaysSoAndCloses() throws Exception {
        // Signed in without a circle, so the upsell has no circle to show.
        backend.signUp("Ann", "ann@example.com", "secret1");
        Intent intent = MainFragmentActivity.createIntent(app, PremiumUpsellFragment.class, PremiumUpsellFragment.createBundle(false, null));

        MainFragmentActivity upsell = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();

        // Setup both shows the toast and finishes the activity.
        assertEquals(app.getString(R.string.could_not_access_circle), ShadowToast.getTextOfLatestToast());
        assertTrue(upsell.isFinishing());
    }
}
