/*
 * Drives each purchase and support screen on its own under Robolectric, launched with a hand-built
 * intent. It checks what the screen shows, which screen or intent it starts next, which toast or
 * dialog appears and which result code it sets. The backend accepts sign-up and circles but
 * refuses orders, so each submit path tested ends with a "Purchases are not available" toast
 * followed by a dialog offering a phone call or a call-back. Answers from the backend are polled
 * for with TestApp.waitFor, and after a dialog button the main looper is idled before the
 * resulting intent is read. setUp gives every screen a signed-up user, a non-premium active circle
 * and a bindable family service.
 */
package com.miritec.android.ui.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.launch;
import static com.miritec.android.testing.TestApp.started;
import static com.miritec.android.testing.TestApp.text;
import static com.miritec.android.testing.TestApp.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.premium.DatePickerAlert;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.advisor.AdvisorActivationActivity;
import com.miritec.android.ui.advisor.AdvisorActivity;
import com.miritec.android.ui.advisor.AdvisorBuyActivity;
import com.miritec.android.ui.advisor.AdvisorBuySuccessActivity;
import com.miritec.android.ui.advisor.AdvisorFeatureListActivity;
import com.miritec.android.ui.alerts.GpsDetailsAlert;
import com.miritec.android.ui.gpscheckout.GpsBuyActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutSuccessActivity;
import com.miritec.android.ui.instantupdate.UpgradeCcActivity;
import com.miritec.android.ui.instantupdate.UpgradeSuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The oldest purchase screens (GPS device, instant updates, live advisor, premium), for Ann's
 * circle on the API stand-in, which takes no payment: orders and purchases are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyPurchaseJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // State left by an earlier test is cleared before the new backend is created.
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Family");
        // The fetched circle list goes into the circle manager, so screens that read the active
        // circle find the new circle.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        new Host(app).bindable(FamilyServiceHost.class);
    }

    /**
     * Stops the backend so the next setUp starts from a fresh one.
     */
    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void gpsOfferLeadsToTheDetailsAndTheCheckout() throws Exception {
        GpsBuyActivity offer = launch(GpsBuyActivity.class, new Intent());
        Spanned text = (Spanned) ((TextView) offer.findViewById(R.id.gps_txt)).getText();
        // The first clickable span in the offer text is taken as the details link; the next
        // assertion checks that it covers exactly "Full Details".
        ClickableSpan details = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Full Details", text.subSequence(text.getSpanStart(details), text.getSpanEnd(details)).toString());
        details.onClick(offer.findViewById(R.id.gps_txt));
        assertEquals(GpsDetailsAlert.class.getName(), started(offer).getComponent().getClassName());

        offer.findViewById(R.id.buy_btn).performClick();
        assertEquals(GpsCheckoutActivity.class.getName(), started(offer).getComponent().getClassName());
        // A RESULT_OK coming back from checkout makes the offer finish and hand RESULT_OK on to
        // its own caller.
        shadowOf(offer).receiveResult(new Intent(app, GpsCheckoutActivity.class), Activity.RESULT_OK, null);
        assertTrue(offer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
    }

    @Test
    public void gpsOfferNoThanksLeavesWithNothingBought() throws Exception {
        GpsBuyActivity offer = launch(GpsBuyActivity.class, new Intent());
        offer.findViewById(R.id.no_thanks_btn).performClick();
        assertTrue(offer.isFinishing());
        // Declining finishes the screen with result code 106, not RESULT_OK.
        assertEquals(106, shadowOf(offer).getResultCode());
    }

    @Test
    public void gpsCheckoutSendsTheOrderWhichTheServerRefuses() throws Exception {
        GpsCheckoutActivity checkout = launch(GpsCheckoutActivity.class, new Intent());
        checkout.findViewById(R.id.expire).performClick();
        Intent picker = started(checkout);
        assertEquals(DatePickerAlert.class.getName(), picker.getComponent().getClassName());
        // The picker answers with result code 1 and month "2", and the field then shows "03/2031",
        // so the month arrives zero-based and is shown one higher, with two digits.
        shadowOf(checkout).receiveResult(picker, 1, new Intent().putExtra("exp_month", "2").putExtra("exp_year", "2031"));
        assertEquals("03/2031", text(checkout, R.id.expire));

        type(checkout, R.id.cc_name, "Ann Tester");
        type(checkout, R.id.card_number, "4111 1111 1111 1111");
        type(checkout, R.id.zip, "94105");
        type(checkout, R.id.address1, "1 Main St");
        type(checkout, R.id.city, "San Francisco");
        ((android.widget.Spinner) checkout.findViewById(R.id.state_spinner)).setSelection(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("CA", text(checkout, R.id.state));
        type(checkout, R.id.ship_zip, "94105");
        checkout.findViewById(R.id.continue_btn).performClick();

        // The refusal is not immediate, so the toast is polled for instead of read at once.
        TestApp.waitFor(() -> "Purchases are not available".equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog phone = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.order_by_phone_message), shadowOf(phone).getMessage().toString());
        // The positive button of the order-by-phone dialog opens the dialer, while the checkout
        // keeps result code 106.
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent dial = started(checkout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(106, shadowOf(checkout).getResultCode());
    }

    @Test
    public void gpsCheckoutNeedsAValidCard() throws Exception {
        GpsCheckoutActivity checkout = launch(GpsCheckoutActivity.class, new Intent());
        // With every field empty the name error is shown, so the name is checked before the card
        // number.
        checkout.findViewById(R.id.continue_btn).performClick();
        assertEquals(app.getString(R.string.premium_checkout_required_name), ShadowToast.getTextOfLatestToast());
        type(checkout, R.id.cc_name, "Ann Tester");
        // Once a name is present, a four-digit number fails the card check.
        type(checkout, R.id.card_number, "1234");
        checkout.findViewById(R.id.continue_btn).performClick();
        assertEquals(app.getString(R.string.premium_checkout_required_valid_card_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsCheckoutSuccessContinuesWithRESULT_OK() throws Exception {
        GpsCheckoutSuccessActivity done = launch(GpsCheckoutSuccessActivity.class, new Intent());
        // The confirmation text is the second child of the continue button's parent.
        assertEquals(app.getString(R.string.order_placed), ((TextView) ((android.view.ViewGroup) done.findViewById(R.id.continue_btn).getParent()).getChildAt(1)).getText().toString());
        done.findViewById(R.id.continue_btn).performClick();
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    }

    /** Picks the first month of next year in the month-and-year dialog. */
    private static void pickExpiry() {
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.Spinner) picker.findViewById(R.id.year_spin)).setSelection(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work reach the screen's expiry field before the caller
        // reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Fills only the name and the card number and leaves the expiry empty, so a submit straight
     * after stops at the expiry check.
     */
    private static void typeCard(Activity activity) {
        type(activity, R.id.cc_name, "Ann Tester");
        type(activity, R.id.card_number, "4111111111111111");
    }

    /** The call-me dialog after a refusal: a phone number, then "Call me" writes to sales. */
    private void callMeAbout(Activity activity, String product) throws Exception {
        AlertDialog callMe = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.call_me_message), shadowOf(callMe).getMessage().toString());
        ((EditText) shadowOf(callMe).getView()).setText("4155550123");
        callMe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent mail = started(activity);
        // Confirming starts a mailto intent to the support address, with a subject ending in the
        // caller's product, for example "Please call me about premium".
        assertEquals("mailto:premium@support.example", mail.getDataString());
        assertEquals("Please call me about " + product, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void instantUpdatesArePaidByCardWhichTheServerRefuses() throws Exception {
        // The cost extra goes into the info text as given: "$2.99" yields "Instant updates are
        // $2.99 a month."
        UpgradeCcActivity upgrade = launch(UpgradeCcActivity.class, new Intent().putExtra("com.miritec.ui.INSTANT_UPDATE_COST", "$2.99"));
        assertEquals("Upgrade", text(upgrade, R.id.txt_backtitle));
        assertEquals("Instant updates are $2.99 a month.", text(upgrade, R.id.txt_upgrade_info));
        typeCard(upgrade);
        upgrade.findViewById(R.id.btn_submit).performClick();
        // Name and card pass here, so the missing expiry is the error reported.
        assertEquals(app.getString(R.string.premium_checkout_required_valid_expiration_date), ShadowToast.getTextOfLatestToast());

        upgrade.findViewById(R.id.expire).performClick();
        pickExpiry();
        assertEquals("01/" + (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1), text(upgrade, R.id.expire));
        upgrade.findViewById(R.id.btn_submit).performClick();
        TestApp.waitFor(() -> "Purchases are not available".equals(ShadowToast.getTextOfLatestToast()));
        callMeAbout(upgrade, "instant updates");
        // After the refusal and the call-back mail, the upgrade screen is still open.
        assertTrue(!upgrade.isFinishing());
    }

    @Test
    public void instantUpdatesDoneContinuesWithRESULT_OK() throws Exception {
        UpgradeSuccessActivity done = launch(UpgradeSuccessActivity.class, new Intent());
        assertEquals("Upgrade", text(done, R.id.txt_backtitle));
        done.findViewById(R.id.continue_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    }

    @Test
    public void premiumCheckoutShowsThePlansAndTheServerRefusesThePurchase() throws Exception {
        PremiumCheckoutActivity checkout = launch(PremiumCheckoutActivity.class, new Intent());
        assertEquals(app.getString(R.string.premium_checkout_title), text(checkout, R.id.top_bar_title));
        // The plan prices are filled in after launch, so the test waits for the monthly text
        // before reading both plans.
        TestApp.waitFor(() -> text(checkout, R.id.monthlyOptionTextView).length() > 0);
        assertEquals("$2.99/Month", text(checkout, R.id.monthlyOptionTextView));
        assertEquals("$25/Yr (Save 30%)", text(checkout, R.id.yearlyOptionTextView));
        // Result code 106 is set before any input, so leaving the screen at once would report 106.
        assertEquals(106, shadowOf(checkout).getResultCode());

        typeCard(checkout);
        checkout.findViewById(R.id.expire).performClick();
        pickExpiry();
        checkout.findViewById(R.id.submit_order_btn).performClick();
        TestApp.waitFor(() -> "Purchases are not available".equals(ShadowToast.getTextOfLatestToast()));
        callMeAbout(checkout, "premium");
        // The refusal and the call-back leave that result unchanged.
        assertEquals(106, shadowOf(checkout).getResultCode());
    }

    @Test
    public void premiumCheckoutNeedsTheNameOnTheCard() throws Exception {
        PremiumCheckoutActivity checkout = launch(PremiumCheckoutActivity.class, new Intent());
        checkout.findViewById(R.id.submit_order_btn).performClick();
        // As in the GPS checkout, an empty form is stopped at the name.
        assertEquals(app.getString(R.string.premium_checkout_required_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumConfirmationContinuesWithRESULT_OK() throws Exception {
        PremiumCheckoutConfirmationActivity done = launch(PremiumCheckoutConfirmationActivity.class, new Intent());
        assertEquals(app.getString(R.string.premium_checkout_confirmation_title), text(done, R.id.top_bar_title));
        done.findViewById(R.id.continue_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    }

    @Test
    public void premiumSupportEntries() throws Exception {
        // The email extra given to the support menu is passed on to the email form it opens.
        PremiumActivity premium = launch(PremiumActivity.class, new Intent().putExtra("email", "ann@example.com"));
        premium.findViewById(R.id.email_support).performClick();
        Intent form = started(premium);
        assertEquals(EmailSupportActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("ann@example.com", form.getStringExtra("email"));

        premium.findViewById(R.id.stolen_phone).performClick();
        // The new circle is not premium, so the stolen-phone entry answers with a toast, which is
        // polled for rather than read at once.
        TestApp.waitFor(() -> "This needs a Premium circle".equals(ShadowToast.getTextOfLatestToast()));
        premium.findViewById(R.id.call_support).performClick();
        assertEquals(Intent.ACTION_DIAL, started(premium).getAction());
        premium.findViewById(R.id.call_live_advisor_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The live-advisor entry shows a dialog, which is read after the looper is idled.
        assertEquals(app.getString(R.string.live_advisor_title), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void emailSupportHandsTheMessageToAMailApp() throws Exception {
        EmailSupportActivity form = launch(EmailSupportActivity.class, new Intent().putExtra("email", "ann@example.com"));
        // The sender comes from the email extra; the recipient is the fixed support address.
        assertEquals("ann@example.com", text(form, R.id.from_email));
        assertEquals("premium@support.example", text(form, R.id.to_email));
        type(form, R.id.subject_line, "Help");
        type(form, R.id.email_body, "Where is Bob?");
        // The send action is the first child of the comm bar, labelled "send now".
        android.view.View send = ((android.view.ViewGroup) form.findViewById(R.id.comm_bar)).getChildAt(0);
        assertEquals("send now", ((TextView) send).getText().toString());
        send.performClick();
        Intent chooser = started(form);
        // Sending starts a chooser, and the mail intent inside it carries the typed subject and
        // body as EXTRA_SUBJECT and EXTRA_TEXT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Where is Bob?", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noUpdatesLeftOffersPremiumAtItsPrice() throws Exception {
        NoUpdatesLeftActivity screen = launch(NoUpdatesLeftActivity.class, new Intent());
        // The copy naming the price is filled in later, so the test waits until it starts with
        // "Premium".
        TestApp.waitFor(() -> text(screen, R.id.copy4).startsWith("Premium"));
        assertEquals("Premium is $2.99 a month, with updates at any time.", text(screen, R.id.copy4));
        screen.findViewById(R.id.try_free).performClick();
        Intent checkout = started(screen);
        assertEquals(PremiumCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        // Even a result of 106 from the checkout finishes this screen.
        shadowOf(screen).receiveResult(checkout, 106, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void advisorActivationOffersAPhoneCallOrTheOrderForm() throws Exception {
        AdvisorActivationActivity activation = launch(AdvisorActivationActivity.class, new Intent());
        assertEquals(app.getString(R.string.advisor_screen_title), text(activation, R.id.top_bar_title));
        assertEquals("There are 2 ways to activate this service", text(activation, R.id.txt_prompt));
        activation.findViewById(R.id.connectToAdvisorButton).performClick();
        // The phone option shows the order-by-phone dialog, and its positive button opens the
        // dialer.
        AlertDialog phone = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.order_by_phone_title), shadowOf(phone).getTitle().toString());
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_DIAL, started(activation).getAction());

        activation.findViewById(R.id.signupFromAppButton).performClick();
        Intent order = started(activation);
        assertEquals(AdvisorBuyActivity.class.getName(), order.getComponent().getClassName());
        // A RESULT_OK from the order form finishes activation and passes RESULT_OK back.
        shadowOf(activation).receiveResult(order, Activity.RESULT_OK, null);
        assertTrue(activation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
    }

    @Test
    public void advisorForAFamilyWithoutItLeadsToTheActivation() throws Exception {
        AdvisorActivity advisor = launch(AdvisorActivity.class, new Intent());
        // The connect button gets its listener only after the screen has loaded, so the test waits
        // for both the view and the listener before clicking.
        TestApp.waitFor(() -> advisor.findViewById(R.id.connectToAdvisorButton) != null
                && advisor.findViewById(R.id.connectToAdvisorButton).hasOnClickListeners());
        advisor.findViewById(R.id.connectToAdvisorButton).performClick();
        // For a circle without the service, connecting opens the activation screen.
        assertEquals(AdvisorActivationActivity.class.getName(), started(advisor).getComponent().getClassName());
    }

    @Test
    public void advisorForAPremiumCircleShowsTheToggleOn() throws Exception {
        // The user is synced before launch so the screen starts from current account data.
        com.miritec.android.core.SessionManager.getInstance(app).syncUser();
        AdvisorActivity advisor = launch(AdvisorActivity.class, new Intent());
        // getService() becomes non-null once the service is bound, and the test waits for that
        // before changing the circle.
        TestApp.waitFor(() -> advisor.getService() != null);
        // The circle is marked premium only after launch, so refreshSubscriptionState is called to
        // make the toggle show it.
        CircleManager.getInstance(app).getActiveCircle().setPremium(true);
        advisor.refreshSubscriptionState();
        assertTrue(((android.widget.ToggleButton) advisor.findViewById(R.id.toggleButton)).isChecked());
    }

    @Test
    public void advisorOrderNeedsAContactAndTheServerRefusesIt() throws Exception {
        AdvisorBuyActivity order = launch(AdvisorBuyActivity.class, new Intent());
        assertTrue(text(order, R.id.txt_instructions).startsWith("This service is free for 30 days"));
        order.findViewById(R.id.submit_order_btn).performClick();
        // An empty order is rejected at once with the incomplete message.
        assertEquals(app.getString(R.string.advisor_order_incomplete), ShadowToast.getTextOfLatestToast());

        type(order, R.id.edit_first_name, "Ann");
        type(order, R.id.edit_email, "ann@example.com");
        type(order, R.id.edit_phone, "4155550123");
        // First name, email and phone pass the form check, and the order then reaches the backend,
        // which refuses it.
        order.findViewById(R.id.submit_order_btn).performClick();
        TestApp.waitFor(() -> "Purchases are not available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.order_by_phone_title), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        // The refusal falls back to the order-by-phone dialog, and the form keeps result code 106.
        assertEquals(106, shadowOf(order).getResultCode());
    }

    @Test
    public void advisorOrderDoneReportsSuccessEvenOnBack() throws Exception {
        AdvisorBuySuccessActivity done = launch(AdvisorBuySuccessActivity.class, new Intent());
        assertEquals(app.getString(R.string.advisor_screen_title), text(done, R.id.top_bar_title));
        // Even leaving with back sets RESULT_OK.
        done.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    }

    @Test
    public void advisorFeatureListShowsWhatItDoes() throws Exception {
        AdvisorFeatureListActivity list = launch(AdvisorFeatureListActivity.class, new Intent());
        // The top bar is hidden on this screen, and the first child of the header holds the
        // round-the-clock advisor text.
        assertEquals(View.GONE, list.findViewById(R.id.top_bar).getVisibility());
        assertEquals(app.getString(R.string.advisor_247_live_advisor),
                ((TextView) ((android.view.ViewGroup) list.findViewById(R.id.header_layout)).getChildAt(0)).getText().toString());
    }
}
