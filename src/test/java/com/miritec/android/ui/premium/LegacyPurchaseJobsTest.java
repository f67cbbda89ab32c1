package com.miritec.android.ui.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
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
import com.miritec.android.ui.alerts.GpsDetailsAlert;
import com.miritec.android.ui.gpscheckout.GpsBuyActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutSuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Family");
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        new Host(app).bindable(FamilyServiceHost.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T extends Activity> T launch(Class<T> type, Intent extras) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void gpsOfferLeadsToTheDetailsAndTheCheckout() {
        GpsBuyActivity offer = launch(GpsBuyActivity.class, new Intent());
        Spanned text = (Spanned) ((TextView) offer.findViewById(R.id.gps_txt)).getText();
        ClickableSpan details = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Full Details", text.subSequence(text.getSpanStart(details), text.getSpanEnd(details)).toString());
        details.onClick(offer.findViewById(R.id.gps_txt));
        assertEquals(GpsDetailsAlert.class.getName(), started(offer).getComponent().getClassName());

        offer.findViewById(R.id.buy_btn).performClick();
        assertEquals(GpsCheckoutActivity.class.getName(), started(offer).getComponent().getClassName());
        shadowOf(offer).receiveResult(new Intent(app, GpsCheckoutActivity.class), Activity.RESULT_OK, null);
        assertTrue(offer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
    }

    @Test
    public void gpsOfferNoThanksLeavesWithNothingBought() {
        GpsBuyActivity offer = launch(GpsBuyActivity.class, new Intent());
        offer.findViewById(R.id.no_thanks_btn).performClick();
        assertTrue(offer.isFinishing());
        assertEquals(106, shadowOf(offer).getResultCode());
    }

    @Test
    public void gpsCheckoutSendsTheOrderWhichTheServerRefuses() throws Exception {
        GpsCheckoutActivity checkout = launch(GpsCheckoutActivity.class, new Intent());
        checkout.findViewById(R.id.expire).performClick();
        Intent picker = started(checkout);
        assertEquals(DatePickerAlert.class.getName(), picker.getComponent().getClassName());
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

        TestApp.waitFor(() -> "Purchases are not available".equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog phone = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.order_by_phone_message), shadowOf(phone).getMessage().toString());
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent dial = started(checkout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(106, shadowOf(checkout).getResultCode());
    }

    @Test
    public void gpsCheckoutNeedsAValidCard() {
        GpsCheckoutActivity checkout = launch(GpsCheckoutActivity.class, new Intent());
        checkout.findViewById(R.id.continue_btn).performClick();
        assertEquals(app.getString(R.string.premium_checkout_required_name), ShadowToast.getTextOfLatestToast());
        type(checkout, R.id.cc_name, "Ann Tester");
        type(checkout, R.id.card_number, "1234");
        checkout.findViewById(R.id.continue_btn).performClick();
        assertEquals(app.getString(R.string.premium_checkout_required_valid_card_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsCheckoutSuccessContinuesWithRESULT_OK() {
        GpsCheckoutSuccessActivity done = launch(GpsCheckoutSuccessActivity.class, new Intent());
        assertEquals(app.getString(R.string.order_placed), ((TextView) ((android.view.ViewGroup) done.findViewById(R.id.continue_btn).getParent()).getChildAt(1)).getText().toString());
        done.findViewById(R.id.continue_btn).performClick();
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    }
}
