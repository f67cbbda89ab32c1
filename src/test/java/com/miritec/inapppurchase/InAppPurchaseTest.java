/*
 * Checks the in-app purchase module against a backend where one user owns one free circle: its
 * network helpers, its card and store checkout managers, its pricing utilities and its
 * billing-client connection. The module reaches the server through its own platform class in its
 * network package, separate from the app's. Purchase calls are expected to be refused with
 * "Purchases are not available" and premium-only features with "This needs a Premium circle",
 * while premium status reports nothing owned. The checkout managers run on a bare
 * FragmentActivity: the card manager checks input locally before sending anything, and the store
 * manager binds a billing service supplied through Robolectric.
 */
package com.miritec.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.vending.billing.IInAppBillingService;
import com.miritec.android.core.models.gson.CircleType;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.premium.PremiumInAppBillingManager.PremiumTier;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;
import com.miritec.inapppurchase.network.Life360Platform;
import com.miritec.inapppurchase.network.PremiumNetworkUtils;
import com.miritec.model_store.base.entity.Identifier;
import com.miritec.model_store.base.localstore.CircleEntity;
import com.miritec.utils360.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Locale;

import io.reactivex.observers.TestObserver;

/** The in-app purchase module: its own API client, its checks, and its billing connection. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Created in setUp as a free circle; no test here makes it premium.
     */
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void purchasesThroughTheModulesApiAreRefusedAndNothingIsOwned() throws Exception {
        CreditCardInfo card = new CreditCardInfo();
        card.billing_name = "Ann Tester";
        card.card_number = "4111111111111111";
        card.plan_type = "month";
        card.sku_id = "3";
        try {
            // The card route is expected to throw IllegalStateException carrying the server's
            // refusal text.
            PremiumNetworkUtils.creditCardPurchase(app, card, circleId);
            fail("the card purchase went through");
        } catch (IllegalStateException e) {
            assertEquals("Purchases are not available", e.getMessage());
        }
        try {
            // The store-purchase check throws an ApiException with the same text, and must not be
            // the already-purchased subclass.
            PremiumNetworkUtils.validateInAppPurchase(app, CheckoutPremium.PlanType.YEAR, "plus_yearly", "3", "token", circleId);
            fail("the in-app purchase was validated");
        } catch (ApiException e) {
            // Refused, which is not "already purchased".
            assertFalse(e instanceof PremiumNetworkUtils.PremiumAlreadyPurchasedException);
            assertEquals("Purchases are not available", e.getMessage());
        }
        TestObserver<Void> noCommitment = new Life360Platform(app).getLife360Api()
                .premiumPurchaseNoCommitment(circleId, "no_commit_trial", "month", "4").test();
        // awaitTerminalEvent waits for completion or error; not completing then means the call
        // ended in an error.
        noCommitment.awaitTerminalEvent();
        noCommitment.assertNotComplete();

        // After all three attempts, premium status still lists nothing owned.
        assertTrue(new Life360Platform(app).getLife360Api().getPremiumStatus().execute().body().getOwned().isEmpty());
    }

    @Test
    public void anInAppPurchaseWithoutACircleIsNotSent() throws Exception {
        // With no circle id this call returns without throwing; the refusal below shows the circle
        // stayed free.
        PremiumNetworkUtils.validateInAppPurchase(app, CheckoutPremium.PlanType.MONTH, "plus_monthly", "3", "token", "");
        try {
            PremiumNetworkUtils.sendPhoneProtectEmail(app, circleId);
            fail("a free circle reached a premium feature");
        } catch (ApiException e) {
            assertEquals("This needs a Premium circle", e.getMessage());
        }
    }

    private static CheckoutPremium.CreditCardPurchaseInfo plusMonthly() {
        // Monthly $2.99 and yearly $24.99, the same prices the savings check below works from.
        return new CheckoutPremium.CreditCardPurchaseInfo(CheckoutPremium.PlanType.MONTH, "3", "$2.99", "$24.99",
                PremiumTier.TIER_1, 7, 7, "US");
    }

    @Test
    public void aCardCheckoutWithoutANameSaysSoAndSendsNothing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CreditCardBillingManager manager = new CreditCardBillingManager(activity, circleId, plusMonthly());

        // An empty name is caught locally with a toast before anything is sent.
        manager.purchasePremium("", "12", "2030", "4111111111111111", true);

        assertEquals(app.getString(R.string.premium_checkout_required_name), ShadowToast.getTextOfLatestToast());
        // A named checkout with a number differing only in its last digit fails the card check,
        // giving the card-number toast.
        manager.purchasePremium("Ann Tester", "12", "2030", "4111111111111112", true);
        assertEquals(app.getString(R.string.premium_checkout_required_valid_card_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCardCheckoutTheServerRefusesTellsTheUserAndCompletesNothing() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CreditCardBillingManager manager = new CreditCardBillingManager(activity, circleId, plusMonthly());
        // A one-element array because the anonymous listener can capture only effectively final
        // locals.
        boolean[] completed = new boolean[1];
        manager.setCCListener(new CreditCardBillingManager.CCListener() {
            @Override
            public void purchaseCancelled() {
            }

            @Override
            public void purchaseCompleted() {
                completed[0] = true;
            }
        });

        // The spaced number passes the local checks, so the request goes out and the refusal comes
        // back later as a toast.
        manager.purchasePremium("Ann Tester", "12", "2030", "4111 1111 1111 1111", true);

        TestApp.waitFor(() -> "Purchases are not available".equals(ShadowToast.getTextOfLatestToast()));
        // The completion callback never ran for the refused purchase.
        assertFalse(completed[0]);
        // Nothing bought: leaving the screen is a cancel.
        assertFalse(manager.onBackPressedHandler());
    }

    @Test
    public void theModulesInAppCheckoutFindsNothingToBuyAndAsksHowToPay() throws Exception {
        // Makes the service intent from PremiumStatus resolve to a component backed by the given
        // stub, so the manager's bind connects in the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PremiumStatus.getServiceIntent(),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PremiumInAppBillingManager manager = new PremiumInAppBillingManager(SettingsPrefs.getUserId(app));
        manager.setActivity(activity);
        // A basic circle with zeroed counts and no members, enough for the manager to build a
        // checkout.
        manager.setCircle(new CircleEntity(new Identifier<>(circleId), "Family", CircleType.BASIC, 0, 0, 0,
                Collections.emptyList(), 0, 0, null, null));
        manager.setPremiumTier(PremiumTier.TIER_1);
        // init runs before startCheckout, which relies on the connection it starts.
        manager.init();

        manager.startCheckout();

        // The store offers nothing to buy, so checkout ends by asking how to pay.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.iap_how_to_pay).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // During checkout the manager stored the premium status response in its own preferences
        // file.
        assertTrue(activity.getSharedPreferences(PremiumInAppBillingManager.FILE_PREMIUM_STATUS_RESPONSE, 0)
                .contains(PremiumInAppBillingManager.PREMIUM_RESPONSE_KEY));
    }

    @Test
    public void cardNumbersPassTheLuhnCheckAndTiersAreReadFromTheirNumbers() {
        assertTrue(PremiumUtils.validCreditCardNumber("4111 1111 1111 1111"));
        // Differs from the valid number only in the last digit, which breaks the checksum.
        assertFalse(PremiumUtils.validCreditCardNumber("4111 1111 1111 1112"));
        assertEquals(PremiumTier.TIER_2, PremiumUtils.tierFromString("2"));
        // An unknown tier number or a non-numeric string yields null, not a default tier.
        assertNull(PremiumUtils.tierFromString("4"));
        assertNull(PremiumUtils.tierFromString("plus"));
        // 12 × 2.99 = 35.88; 35.88 − 24.99 = 10.89; 10.89 / 35.88 = 0.30351, giving 30.35 percent
        // saved.
        assertEquals(new BigDecimal("30.35"), PremiumUtils.calcYearlySavings(Locale.US, "$2.99", "$24.99"));
        // 24.99 / 12 = 2.0825, formatted as $2.08.
        assertEquals("$2.08", PremiumUtils.getMonthlyPriceForYearlyPlan(Locale.US, "$24.99"));
    }

    @Test
    public void theBillingConnectionGivesTheClientOnceConnected() {
        TestObserver<Optional<BillingClient>> observer = new BillingClientConnectionObservable(
                BillingClient.newBuilder(app).build()).test();
        // The connection result is delivered on the main looper, so idling it lets the value
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();

        observer.assertValueCount(1);
        // Exactly one value, holding the connected client, with no error.
        assertTrue(observer.values().get(0).isPresent());
        observer.assertNoErrors();
    }
}
