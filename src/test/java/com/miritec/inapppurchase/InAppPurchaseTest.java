package com.miritec.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;
import com.miritec.inapppurchase.network.Life360Platform;
import com.miritec.inapppurchase.network.PremiumNetworkUtils;
import com.miritec.utils360.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.observers.TestObserver;

/** The in-app purchase module: its own API client, its checks, and its billing connection. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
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
            PremiumNetworkUtils.creditCardPurchase(app, card, circleId);
            fail("the card purchase went through");
        } catch (IllegalStateException e) {
            assertEquals("Purchases are not available", e.getMessage());
        }
        try {
            PremiumNetworkUtils.validateInAppPurchase(app, CheckoutPremium.PlanType.YEAR, "plus_yearly", "3", "token", circleId);
            fail("the in-app purchase was validated");
        } catch (ApiException e) {
            // Refused, which is not "already purchased".
            assertFalse(e instanceof PremiumNetworkUtils.PremiumAlreadyPurchasedException);
            assertEquals("Purchases are not available", e.getMessage());
        }
        TestObserver<Void> noCommitment = new Life360Platform(app).getLife360Api()
                .premiumPurchaseNoCommitment(circleId, "no_commit_trial", "month", "4").test();
        noCommitment.awaitTerminalEvent();
        noCommitment.assertNotComplete();

        assertTrue(new Life360Platform(app).getLife360Api().getPremiumStatus().execute().body().getOwned().isEmpty());
    }

    @Test
    public void anInAppPurchaseWithoutACircleIsNotSent() throws Exception {
        PremiumNetworkUtils.validateInAppPurchase(app, CheckoutPremium.PlanType.MONTH, "plus_monthly", "3", "token", "");
        try {
            PremiumNetworkUtils.sendPhoneProtectEmail(app, circleId);
            fail("a free circle reached a premium feature");
        } catch (ApiException e) {
            assertEquals("This needs a Premium circle", e.getMessage());
        }
    }

    @Test
    public void theBillingConnectionGivesTheClientOnceConnected() {
        TestObserver<Optional<BillingClient>> observer = new BillingClientConnectionObservable(
                BillingClient.newBuilder(app).build()).test();
        shadowOf(Looper.getMainLooper()).idle();

        observer.assertValueCount(1);
        assertTrue(observer.values().get(0).isPresent());
        observer.assertNoErrors();
    }
}
