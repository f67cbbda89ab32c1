/*
 * Every test starts with one device contact, Eve Ray at 5551234, permission to read contacts and
 * send texts, and Ann signed up with a Home circle whose server copy is stored locally. The tests
 * drive ContactsSelectorActivity, OnboardingAddEmergencyContactsActivity and PanicService; in
 * place of the radio they fire the SMS sent PendingIntents themselves, run the services those
 * reports start through Host, and read back what the server saved. Rows are found by their shown
 * text once the contacts have loaded, since the screens load them asynchronously.
 */
package com.miritec.android.emergency_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.emergency_contacts.ui.ContactsSelectorActivity;
import com.miritec.android.first_user_experience.ui.OnboardingAddEmergencyContactsActivity;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.DeviceContacts;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.SmsRadio;
import com.miritec.android.testing.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Emergency contacts picked from the device's contacts: each is texted a link, and those texted are
 * saved through ContactsSyncService; the panic alert.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyContactPickersJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;
    private DeviceContacts contacts;
    private Life360Api api;
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
        // An empty feature set.
        Features.initialize(app, new JSONObject());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        contacts = DeviceContacts.install();
        SmsRadio.install();
        // The default SmsManager outlives a test: no text of an earlier test counts.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // No email; the returned lookup key is not needed for Eve.
        contacts.add("Eve", "Ray", "5551234", null);
        backend.signUp("Ann", "ann@example.com", "secret1");
        api = Life360Platform.getInterface(app);
        circleId = backend.createCircle("Home");
        CircleManager.getInstance(app).setCircles(api.getCircles().execute().body());
        SessionManager.getInstance(app).syncUser();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The row of the contact's name in the screen's list, once the contacts have loaded. */
    private static View row(Activity screen, String name) throws Exception {
        // A one-slot array, since the polled lambda cannot assign a local variable.
        View[] found = new View[1];
        // Polled until the name shows up inside R.id.fragment, which happens only after the
        // contacts load.
        TestApp.waitFor(() -> (found[0] = find(screen.findViewById(R.id.fragment), name)) != null);
        return found[0];
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; null
     * when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof check in the loop condition stops the walk at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View match = find(((ViewGroup) view).getChildAt(i), text);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /** The SMS of the link went out: the radio reports it sent. */
    private PendingIntent textSent(String to) {
        // Fails unless the last text went to this number, then hands back the PendingIntent the
        // app gave for the sent report, for the test to fire.
        assertEquals(to, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
    }

    private JSONArray serverContacts() throws Exception {
        // Asked of the server, not the app, so only contacts that were really saved count.
        return new JSONObject(api.getEmergencyContacts(circleId).execute().body().string()).getJSONArray("emergencyContacts");
    }

    @Test
    public void pickedContactIsTextedAndSaved() throws Exception {
        Activity picker = Robolectric.buildActivity(ContactsSelectorActivity.class).setup().get();
        assertEquals(app.getString(R.string.emergency_contacts_recommender_title), ((ContactsSelectorActivity) picker).getSupportActionBar().getTitle());

        // Tapping the row texts the contact at once.
        row(picker, "Eve Ray").performClick();
        String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // The text doubles as the failure message, so a wrong link shows in the report.
        assertTrue(text, text.contains("lf360.co/e?c="));
        // RESULT_OK reports the text as sent, the step after which the contact is saved.
        textSent("5551234").send(app, Activity.RESULT_OK, null);
        // The report starts ContactsSyncService, which is run here so it reaches the server.
        host.runStartedServices();

        JSONArray saved = serverContacts();
        assertEquals(1, saved.length());
        assertEquals("Eve", saved.getJSONObject(0).getString("firstName"));
        // The picker closes once the save has gone through.
        TestApp.waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(app.getString(R.string.emergency_contacts_message_contact_added), ShadowToast.getTextOfLatestToast());
    }

    /** Bob joins Ann's circle; Ann is signed in again, with the circle as it is now. Answers Bob's id and token. */
    private String[] bobInTheCircle() throws Exception {
        // Ann's credentials are kept, since signing up Bob stores his in their place.
        String annId = SettingsPrefs.getUserId(app);
        String annToken = SettingsPrefs.getAccessToken(app);
        String code = api.generateCircleCode(circleId).execute().body().code;
        // Bob's user id and token, read right after his sign-up stored them.
        String[] bob = {backend.signUp("Bob", "bob@example.com", "secret1"), SettingsPrefs.getAccessToken(app)};
        // Joined as Bob, with the code Ann generated.
        Life360Platform.getInterface(app).joinCircleWithCode(circleId, code).execute();
        SettingsPrefs.saveCredentials(app, annId, annToken, "Bearer");
        // Ann's credentials go back, and her local circles are reloaded so Bob shows as a member.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        return bob;
    }

    @Test
    public void circleMemberCannotBeAnEmergencyContact() throws Exception {
        bobInTheCircle();
        // The device contact carries the email Bob signed up with.
        contacts.add("Bob", "Lee", "5550000", "bob@example.com");
        Activity picker = Robolectric.buildActivity(ContactsSelectorActivity.class).setup().get();

        row(picker, "Bob Lee").performClick();
        assertEquals(app.getString(R.string.emergency_contacts_alert_text_cannot_add_circle_members),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Setup cleared the last text, so null means nothing was texted.
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void onboardingTextsTheChosenContactsAndSavesThoseTexted() throws Exception {
        contacts.add("Dan", "Fox", "5559876", null);
        Activity onboarding = Robolectric.buildActivity(OnboardingAddEmergencyContactsActivity.class).setup().get();
        Button add = onboarding.findViewById(R.id.add_contacts_button);
        // The label counts the chosen contacts, starting at 0.
        assertEquals(app.getString(R.string.button_add_x, 0), add.getText().toString());

        // Dan is tapped twice, so only Eve stays chosen and the count is 1.
        row(onboarding, "Dan Fox").performClick();
        row(onboarding, "Eve Ray").performClick();
        row(onboarding, "Dan Fox").performClick();
        assertEquals(app.getString(R.string.button_add_x, 1), add.getText().toString());
        add.performClick();

        textSent("5551234").send(app, Activity.RESULT_OK, null);
        host.runStartedServices();

        assertEquals("Eve", serverContacts().getJSONObject(0).getString("firstName"));
        TestApp.waitFor(onboarding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
    }

    /** The PendingIntent through which the radio reports the onboarding text to the contact's number (0: its first). */
    private PendingIntent sentIntent(String lookupKey, int number) {
        // The action carries the contact's lookup key; the request code is the index of the
        // contact's number.
        Intent sent = new Intent("ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT." + lookupKey).setPackage(app.getPackageName());
        // FLAG_NO_CREATE only finds the PendingIntent the screen already made and creates none;
        // the result is null if the screen made none for this key and number.
        return PendingIntent.getBroadcast(app, number, sent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
    }

    @Test
    public void onboardingSavesOnlyTheContactsWhoseTextWentOut() throws Exception {
        String dan = contacts.add("Dan", "Fox", "5559876", null);
        Activity onboarding = Robolectric.buildActivity(OnboardingAddEmergencyContactsActivity.class).setup().get();
        row(onboarding, "Dan Fox").performClick();
        row(onboarding, "Eve Ray").performClick();
        onboarding.findViewById(R.id.add_contacts_button).performClick();

        // Dan's text fails and Eve's goes out, so only Eve may be saved.
        sentIntent(dan, 0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        sentIntent("eve-ray", 0).send(app, Activity.RESULT_OK, null);
        host.runStartedServices();

        JSONArray saved = serverContacts();
        assertEquals(1, saved.length());
        assertEquals("Eve", saved.getJSONObject(0).getString("firstName"));
    }

    @Test
    public void onboardingCountsAContactTextedAtTwoNumbersOnce() throws Exception {
        // A second Eve Ray with another number; under the lookup key eve-ray her two texts report
        // through request codes 0 and 1.
        contacts.add("Eve", "Ray", "5550002", null);
        String dan = contacts.add("Dan", "Fox", "5559876", null);
        Activity onboarding = Robolectric.buildActivity(OnboardingAddEmergencyContactsActivity.class).setup().get();
        row(onboarding, "Dan Fox").performClick();
        row(onboarding, "Eve Ray").performClick();
        onboarding.findViewById(R.id.add_contacts_button).performClick();

        // Both of Eve's texts report before the screen handles the first.
        sentIntent("eve-ray", 0).send(app, Activity.RESULT_OK, null);
        sentIntent("eve-ray", 1).send(app, Activity.RESULT_OK, null);
        sentIntent(dan, 0).send(app, Activity.RESULT_OK, null);
        host.runStartedServices();

        // Eve, texted twice, is saved once, and Dan once: 2 in all.
        assertEquals(2, serverContacts().length());
    }

    @Test
    public void onboardingShowsTheContactsThatLoadedWhileItWasAway() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Contact loads are queued here instead of running.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<OnboardingAddEmergencyContactsActivity> screen =
                Robolectric.buildActivity(OnboardingAddEmergencyContactsActivity.class).setup();
        // The screen is stopped before any load runs, so the results arrive while it is away.
        screen.pause().stop();
        loads.forEach(Runnable::run);
        // Delivers the finished loads to the stopped screen.
        shadowOf(Looper.getMainLooper()).idle();

        // Back in front, the screen must list Eve, and its latest dialog must not be showing.
        screen.restart().resume();
        row(screen.get(), "Eve Ray");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void skippingAddsNobody() throws Exception {
        Activity onboarding = Robolectric.buildActivity(OnboardingAddEmergencyContactsActivity.class).setup().get();
        // Skipping finishes the screen at once and texts nobody.
        onboarding.findViewById(R.id.button_skip).performClick();
        assertTrue(onboarding.isFinishing());
        assertEquals(0, serverContacts().length());
    }

    @Test
    public void panicServiceTellsTheCircle() throws Exception {
        String annId = SettingsPrefs.getUserId(app);
        String[] bob = bobInTheCircle();

        // Ann is still signed in, so the alert goes out as her.
        Robolectric.buildIntentService(PanicService.class, PanicService.createPanicIntent(app, circleId)).create().handleIntent();

        // Reading as Bob shows the alert reached another member of the circle.
        SettingsPrefs.saveCredentials(app, bob[0], bob[1], "Bearer");
        JSONObject thread = new JSONObject(Life360Platform.getInterface(app).getAllMessageThreadsRaw().execute().body().string())
                .getJSONArray("threads").getJSONObject(0);
        assertEquals(circleId, thread.getString("circleId"));
        assertEquals("Sent a help alert", thread.getJSONObject("message").getString("text"));
        assertEquals(annId, thread.getJSONObject("message").getString("senderId"));

        // Started without its circle, it answers that the alert failed.
        Robolectric.buildIntentService(PanicService.class, PanicService.createPanicIntent(app, null)).create().handleIntent();
        // The failure answer is the last broadcast sent.
        List<Intent> answers = shadowOf(app).getBroadcastIntents();
        // The expected action is the package name followed directly by the service's action
        // string, with no separator.
        assertEquals(app.getPackageName() + "com.miritec.service.MESSAGE_FAILED", answers.get(answers.size() - 1).getAction());
    }
}
