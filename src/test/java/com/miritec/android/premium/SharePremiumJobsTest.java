/*
 * Covers the routes to Premium through sharing and the in-app purchase prompt. Every test starts a
 * Backend; most also store the signed-in user's circle in CircleManager first. The share screen
 * hands off to the contacts picker (ShareRecommenderActivity), whose result decides whether the
 * map opens with the congratulations dialog. Dialog fragments are found on the map that
 * MainMapActivity builds from the intent the app started. Clicks are followed by idling the main
 * looper, because click handlers post their work. The billing tests bind Google Play's billing
 * intent to an empty stub, so no product is ever on sale.
 */
package com.miritec.android.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.core.models.gson.ShareAppData;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.first_user_experience.ShareRecommenderActivity;
import com.miritec.android.premium.ui.PremiumAppboyActivity;
import com.miritec.android.premium.ui.PremiumAppboyDialog;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.DeviceContacts;
import com.miritec.android.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharePremiumJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Set only by signedInWithCircle; it stays null in tests that do not call it.
     */
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Ann signed in with her circle stored. */
    private void signedInWithCircle() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // Stores the server's circles in CircleManager, so screens find an active circle without
        // loading it themselves.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran; idling the looper then runs
        // whatever that listener posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached fragment of the type and fails the test when none is attached.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The main map as Android starts it from the intent that the app sent. */
    private MainMapActivity mainMapFrom(Intent intent) {
        // Checks that the intent targets the map before building the activity from it, so a wrong
        // target fails here with a clear message.
        assertEquals(MainMapActivity.class.getName(), intent.getComponent().getClassName());
        MainMapActivity map = Robolectric.buildActivity(MainMapActivity.class, intent).setup().get();
        // Idling runs the fragment transactions the map posts during setup, which is when its
        // dialogs are added.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    @Test
    public void shareToPremiumShowsTheOfferAndOpensTheCongratsOnceTheSharesEarnPremium() throws Exception {
        signedInWithCircle();
        ShareAppData shared = new ShareAppData();
        // Three shares already sent: the counter shows 3 friends, while the body names 5, the
        // number the offer asks for.
        shared.aTotalSent = 3;
        SessionManager.getInstance(app).saveShareAppData(shared);

        ShareToPremiumActivity screen = Robolectric.buildActivity(ShareToPremiumActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();

        assertEquals(app.getString(R.string.share_life360_to_get_premium_text_title), text(root, R.id.illustration_title));
        // The description is the body text and the view_details text, joined by a single space.
        assertEquals(app.getString(R.string.share_life360_to_get_premium_text_body, 5) + " " + app.getString(R.string.view_details),
                text(root, R.id.illustration_description));
        assertEquals(app.getString(R.string.x_friends, 3), text(root, R.id.friends_counter));
        click(root.findViewById(R.id.select_contacts));
        // The contacts picker is started for a result; that result decides what happens next.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ShareRecommenderActivity.class.getName(), pick.intent.getComponent().getClassName());

        // The picker answers that the shares earned Premium: the map opens with the congratulations.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(ShareToPremiumActivity.EXTRA_UPGRADED_TO_PREMIUM, true));
        // A result carrying the upgraded flag finishes the share screen and starts the map.
        assertTrue(screen.isFinishing());
        MainMapActivity map = mainMapFrom(shadowOf(screen).getNextStartedActivity());
        // The congratulations dialog is shown as a fragment of the map, not by the share screen.
        ShareToFreePremiumCongratsDialog congrats = fragment(map, ShareToFreePremiumCongratsDialog.class);
        View dialog = congrats.getView();
        assertEquals(app.getString(R.string.share_life360_to_get_premium_contrats_text_title), text(dialog, R.id.title_text));
        assertEquals(app.getString(R.string.share_life360_to_get_premium_congrats_text_button), text(dialog, R.id.action_button));

        // The circle is not premium (the server says so), so the button offers the upsell.
        click(dialog.findViewById(R.id.action_button));
        // The upsell opens inside MainFragmentActivity, and the dialog is dismissed as it starts.
        Intent upsell = shadowOf(map).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), upsell.getComponent().getClassName());
        assertFalse(congrats.isAdded());
    }

    @Test
    public void shareToPremiumWithoutACircleSaysSoAndCloses() throws Exception {
        // Signed in but no circle stored, so the screen has no active circle to read.
        backend.signUp("Ann", "ann@example.com", "secret1");

        // Only create() runs: the toast and the finish both happen during creation.
        ShareToPremiumActivity screen = Robolectric.buildActivity(ShareToPremiumActivity.class).create().get();

        assertEquals(app.getString(R.string.error_loading_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aShareDialogFromTheMapsIntentOpensTheContactsPicker() throws Exception {
        signedInWithCircle();

        // The dialog is not shown directly; an intent for the map is started from the application
        // context.
        ShareToFreePremiumPlacesDialog.startFromLaunch(app);
        MainMapActivity map = mainMapFrom(shadowOf(app).getNextStartedActivity());

        ShareToFreePremiumPlacesDialog dialog = fragment(map, ShareToFreePremiumPlacesDialog.class);
        View view = dialog.getView();
        assertEquals(app.getString(R.string.share_life360_to_get_free_premium_places_dialog_text_title), text(view, R.id.title_text));
        assertEquals(app.getString(R.string.share_life360_to_get_free_premium_places_dialog_text_body, 5), text(view, R.id.body_text));
        click(view.findViewById(R.id.action_button));
        assertEquals(ShareRecommenderActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // The dialog removes itself once it has started the picker.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void sharingWithAPickedContactInvitesThemAndCountsTheShare() throws Exception {
        signedInWithCircle();
        // One device contact; the picker lists it by first and last name.
        DeviceContacts.install().add("Bob", "Lee", "+14155550100", "bob@example.com");
        ShareRecommenderActivity picker = Robolectric.buildActivity(ShareRecommenderActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.contacts_list);
        assertEquals("Bob Lee", list.getAdapter().getItem(0));

        // Checks the first row, the only one.
        list.setItemChecked(0, true);
        click(picker.findViewById(R.id.send_button));
        // Sending goes to the network, so the test waits for the picker to finish.
        TestApp.waitFor(picker::isFinishing);

        // Bob is invited into the circle; the share counts, and earns no Premium on its own.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The default is true, so a missing extra also fails: false must be put explicitly.
        assertFalse(shadowOf(picker).getResultIntent().getBooleanExtra(ShareToPremiumActivity.EXTRA_UPGRADED_TO_PREMIUM, true));
        // The share count goes from 0 to 1.
        assertEquals(1, SessionManager.getInstance(app).getShareAppData().aTotalSent);
        boolean bobInvited = false;
        for (FamilyMember member : Life360Platform.getInterface(app).getCircle(circleId).execute().body().getFamilyMembers()) {
            // OR-ing keeps the flag true once any member's first name is Bob.
            bobInvited |= "Bob".equals(member.getFirstName());
        }
        assertTrue(bobInvited);
    }

    @Test
    public void inAppMessagePurchaseOffersTheOtherWaysToPayAndClosesWhenTheCardCheckoutIsCancelled() throws Exception {
        signedInWithCircle();
        // What Google Play's billing service answers here: nothing to buy, nothing owned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PremiumStatus.getServiceIntent(),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        Intent intent = new Intent(app, PremiumAppboyActivity.class)
                .putExtras(PremiumAppboyActivity.createBundle(PremiumInAppBillingManager.PremiumTier.TIER_2, CheckoutPremium.PlanType.YEAR));

        PremiumAppboyActivity host = Robolectric.buildActivity(PremiumAppboyActivity.class, intent).setup().get();
        // The "Loading…" progress dialog comes first; the purchase dialog's question follows it.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        // Over the gray screen the purchase dialog runs; Google Play sells nothing, so the app asks how to pay.
        assertTrue(fragment(host, PremiumAppboyDialog.class).isAdded());
        // The latest alert is the how-to-pay question, now that the progress dialog has been
        // passed over.
        AlertDialog howToPay = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.iap_how_to_pay), shadowOf(howToPay).getMessage().toString());
        // The negative button chooses paying by card, which starts a checkout in
        // MainFragmentActivity for a result.
        click(howToPay.getButton(AlertDialog.BUTTON_NEGATIVE));
        ShadowActivity.IntentForResult card = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MainFragmentActivity.class.getName(), card.intent.getComponent().getClassName());
        // The host stays open while the card checkout is running.
        assertFalse(host.isFinishing());

        // A cancelled checkout with no data closes the host once the main looper runs.
        shadowOf(host).receiveResult(card.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
        // Nothing was bought, so the active circle is still not premium.
        assertFalse(CircleManager.getInstance(app).getActiveCircle().isPremium());
    }
}
