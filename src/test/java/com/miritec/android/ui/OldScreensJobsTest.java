/*
 * Launches screens and services for messaging, promo codes, onboarding, contact recommendations,
 * to-do lists, reminders, the notification center, partner premium, the security system and
 * invitations. Each starts from the intent or starter it is normally given, and the tests check
 * what it shows, sends to the server and hands on. Server state is built first through the Backend
 * helper, ApiClient posts and helpers such as familyWithBob, then circles are copied into
 * CircleManager where screens need them. Asynchronous results are awaited with TestApp.waitFor,
 * running host.runStartedServices on each poll where screens start services.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.core.models.gson.Message;
import com.miritec.android.core.models.gson.MessageThread;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.shared.utils.ParticipantMap;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.DeviceContacts;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.messages.DismissMessageService;
import com.miritec.android.ui.messages.MessageThreadListActivity;
import com.miritec.android.ui.onboarding.OnboardingAddEmailActivity;
import com.miritec.android.ui.onboarding.OnboardingAddPlaceActivity;
import com.miritec.android.ui.onboarding.OnboardingAddPlaceOverviewActivity;
import com.miritec.android.ui.promo_codes.PromoCodeEntryActivity;
import com.miritec.android.ui.todos.ToDosActivity;
import com.miritec.android.ui.recommender_v2.RecommenderV2Activity;
import com.miritec.android.ui.promo_codes.PromoCodeSuccessActivity;
import com.miritec.android.shared.ui.MainMapActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The older version's screens of the manifest, each launched from its intent, then the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private String annId;
    private String bobId;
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

    /** Ann's circle "Family" with Bob in it (invited, then signed up); Ann is signed in. */
    private void familyWithBob() throws Exception {
        // Bob's account is made before any invitation, and Ann signs up last, so she is the user
        // the app acts for from here on.
        backend.signUp("Bob", "bob@example.com", "secret2");
        annId = backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        JSONArray shares = new JSONArray().put(new JSONObject().put("name", "Bob Tester")
                .put("email", new JSONArray().put("bob@example.com")));
        // The invitation goes to Bob's e-mail address, which matches his existing account, so the
        // circle fetched next lists him as a member.
        ApiClient.post(app, "https://api.example/v3/invites/share", Map.of("circleId", circleId, "shares", shares.toString()));
        // The server's circles are copied into CircleManager and this one is made active, so
        // screens built later find the circle and its members on the device.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        CircleManager.getInstance(app).setActiveCircle(circleId);
        // Whichever member is not Ann is taken as Bob. With only these two members there is
        // exactly one such id, and bobId stays null if the invitation added no one.
        for (com.miritec.android.core.models.gson.FamilyMember member : CircleManager.getInstance(app).getCircle(circleId).getFamilyMembers()) {
            if (!member.getId().equals(annId)) {
                bobId = member.getId();
            }
        }
    }

    /** A thread of Ann and Bob whose last message, from Bob, is not read. */
    private MessageThread storeThread(String text) {
        // Participant names are keyed by user id, so the thread row can show both names.
        ParticipantMap<String, MessageThread.Participant> names = new ParticipantMap<>();
        names.put(annId, new MessageThread.Participant("Ann"));
        names.put(bobId, new MessageThread.Participant("Bob"));
        MessageThread thread = new MessageThread("thread-1", circleId, names);
        thread.message = new Message();
        thread.message.id = "message-1";
        // Bob as sender makes the message unread for Ann, the signed-in user. The timestamp is a
        // fixed 1000.
        thread.message.senderId = bobId;
        thread.message.text = text;
        thread.message.timestamp = 1000;
        // Saved directly into the local MessageStore, without the server, so screens read it from
        // the device.
        MessageStore.getInstance(app).saveThread(thread);
        return thread;
    }

    private static String title(Activity activity) {
        // Throws if the activity has no support action bar, so it is used only on screens that
        // have one.
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    private int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    // ---------------------------------------------------------------------------------------
    // Messages

    @Test
    public void messageThreadListShowsTheCirclesThreadsAndMarksThemRead() throws Exception {
        familyWithBob();
        storeThread("See you at six");

        Activity activity = Robolectric.buildActivity(MessageThreadListActivity.class,
                MessageThreadListActivity.createIntent(app)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // First the adapter must hold the one stored thread, and then opening the list must bring
        // the circle's unread count down to 0.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        TestApp.waitFor(() -> MessageStore.getInstance(app).getUnreadCount(circleId) == 0);

        assertEquals("Messages", title(activity));
        View row = list.getAdapter().getView(0, null, list);
        // The row title joins the participants' names with a comma, and the subtitle is the last
        // message's text.
        assertEquals("Ann, Bob", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("See you at six", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // With another member in the circle, the new-message button is shown and the empty-members
        // view is hidden.
        assertEquals(View.VISIBLE, visibility(activity, R.id.new_message_button));
        assertEquals(View.GONE, visibility(activity, R.id.empty_members));
    }

    @Test
    public void messageThreadListOfALonelyCircleAsksForAnInvite() throws Exception {
        annId = backend.signUp("Ann", "ann@example.com", "secret1");
        // A circle with only its creator, so there is no one to message.
        circleId = backend.createCircle("Alone");
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        CircleManager.getInstance(app).setActiveCircle(circleId);

        Activity activity = Robolectric.buildActivity(MessageThreadListActivity.class,
                MessageThreadListActivity.createIntent(app)).setup().get();

        // With no other member, the list and the new-message button are hidden in favour of the
        // empty-members view.
        assertEquals(View.VISIBLE, visibility(activity, R.id.empty_members));
        assertEquals(View.GONE, visibility(activity, android.R.id.list));
        assertEquals(View.GONE, visibility(activity, R.id.new_message_button));
        // The invite button leads to the circle-code share screen, which is matched here by class
        // name.
        activity.findViewById(R.id.invite_button).performClick();
        assertEquals("com.miritec.android.invite.circle_codes.CircleCodeShareActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dismissMessageServiceMarksTheNotifiedMessageRead() throws Exception {
        familyWithBob();
        storeThread("Call me");
        // Before the service runs, the stored message from Bob counts as one unread.
        assertEquals(1, MessageStore.getInstance(app).getUnreadCount(circleId));

        // The PendingIntent built for message-1, whose saved intent is the one the service
        // receives.
        Intent dismiss = shadowOf(DismissMessageService.getDismissFromMessageIdPendingIntent(app, "message", "message-1"))
                .getSavedIntent();
        // handleIntent runs the service's work synchronously on the test thread, so the count can
        // be checked right after.
        Robolectric.buildIntentService(DismissMessageService.class, dismiss).create().handleIntent();

        assertEquals(0, MessageStore.getInstance(app).getUnreadCount(circleId));
    }

    // ---------------------------------------------------------------------------------------
    // Promo codes

    private Activity promoCodeEntryWith(String code) throws Exception {
        // Every promo test needs a signed-in user in a circle, so this helper builds one before
        // creating the screen.
        familyWithBob();
        Activity activity = Robolectric.buildActivity(PromoCodeEntryActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.promoCodeEditText)).setText(code);
        activity.findViewById(R.id.button_validate).performClick();
        return activity;
    }

    @Test
    public void promoCodeEntryShowsTheServersRefusal() throws Exception {
        // A well-formed code reaches the server, which turns it down.
        promoCodeEntryWith("SPRING24");

        // Premium is never paid here, so the server turns every code down.
        TestApp.waitFor(() -> "This promo code is not valid".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void promoCodeEntryChecksTheCodesFormBeforeAsking() throws Exception {
        // A code this short fails the local format check, so the invalid toast is there as soon as
        // the click returns, with no waiting.
        Activity activity = promoCodeEntryWith("AB1");

        assertEquals(activity.getString(R.string.promo_code_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promoCodeSuccessShowsTheServersTextAndGoesBackToTheMap() throws Exception {
        // A plain Activity is the caller. The intent that start sends is read back from it and
        // used to build the success screen.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        PromoCodeSuccessActivity.start(launcher, "A month of premium is yours");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(PromoCodeSuccessActivity.class, intent).setup().get();

        // The text passed to start is shown unchanged on the screen.
        assertEquals("A month of premium is yours", ((TextView) activity.findViewById(R.id.promo_success_text)).getText().toString());
        activity.findViewById(R.id.btn_ok_promo_success).performClick();
        // OK takes the user to the main map.
        assertEquals(MainMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------
    // Onboarding

    /** Ann's circle with Bob invited by phone (no account, no e-mail yet); answers Bob's id. */
    private String circleWithInvitedBob() throws Exception {
        // Bob does not sign up here. He is invited by phone only, and the server's answer holds
        // the user id it made for him.
        annId = backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        JSONArray shares = new JSONArray().put(new JSONObject().put("name", "Bob Tester")
                .put("phone", new JSONArray().put("4155550100")).put("countryCode", new JSONArray().put("1")));
        JSONObject answer = ApiClient.post(app, "https://api.example/v3/invites/share",
                Map.of("circleId", circleId, "shares", shares.toString())).json;
        // The first share's userId is Bob's new member id, which the e-mail screen targets.
        return answer.getJSONArray("shares").getJSONObject(0).getString("userId");
    }

    private Activity addEmailScreen(String bob) {
        // The names and ids lists run in parallel, with one entry each here, so field 0 belongs to
        // Bob. The screen is opened outside onboarding.
        Intent intent = new Intent(app, OnboardingAddEmailActivity.class).putExtra("EXTRA_CIRCLE_ID", circleId)
                .putExtra("EXTRA_USER_NAMES", new java.util.ArrayList<>(java.util.List.of("Bob")))
                .putExtra("EXTRA_USER_IDS", new java.util.ArrayList<>(java.util.List.of(bob)))
                .putExtra("EXTRA_IS_ONBOARDING", false);
        return Robolectric.buildActivity(OnboardingAddEmailActivity.class, intent).setup().get();
    }

    @Test
    public void onboardingAddEmailGivesTheInvitedMemberAnEmail() throws Exception {
        String bob = circleWithInvitedBob();
        Activity activity = addEmailScreen(bob);
        // Fields are made one per invited name inside email_fields. Child 0 is Bob's, with his
        // name in its hint.
        EditText field = (EditText) ((android.view.ViewGroup) activity.findViewById(R.id.email_fields)).getChildAt(0);
        assertEquals("E-mail of Bob", field.getHint().toString());

        field.setText("bob@example.com");
        // Saving sends the address for that member, and the screen then finishes with RESULT_OK.
        activity.findViewById(R.id.button_save).performClick();

        TestApp.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server now has the address on Bob's member record.
        assertEquals("bob@example.com", Life360Platform.getInterface(app).getCircle(circleId).execute().body()
                .getFamilyMember(bob).getEmail());
    }

    @Test
    public void onboardingAddEmailMarksAnAddressThatIsNoEmail() throws Exception {
        String bob = circleWithInvitedBob();
        Activity activity = addEmailScreen(bob);
        EditText field = (EditText) ((android.view.ViewGroup) activity.findViewById(R.id.email_fields)).getChildAt(0);

        field.setText("bob at home");
        // Text that is not in the form of an address is rejected on the field itself, right away,
        // and the screen does not finish.
        activity.findViewById(R.id.button_save).performClick();

        assertEquals(activity.getString(R.string.invalid_email_body), field.getError().toString());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void onboardingAddPlaceOverviewLeadsToAddingAPlaceWhereTheUserIs() throws Exception {
        circleWithInvitedBob();
        // The overview and the place screen are given the circle on the device, made active.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        CircleManager.getInstance(app).setActiveCircle(circleId);
        Activity overview = Robolectric.buildActivity(OnboardingAddPlaceOverviewActivity.class).setup().get();
        overview.findViewById(R.id.button_add_place).performClick();
        // The add-place screen is started for a result, and its intent is reused to build that
        // screen.
        Intent addPlace = shadowOf(overview).getNextStartedActivityForResult().intent;
        assertEquals(OnboardingAddPlaceActivity.class.getName(), addPlace.getComponent().getClassName());

        android.location.Location here = new android.location.Location("fused");
        here.setLatitude(37.77);
        here.setLongitude(-122.41);
        // The location snapshot is saved before the screen is built, and the screen uses it as the
        // place's position: 37.77 comes back below.
        com.miritec.android.location.PolicyStore.saveLocationSnapshot(app, here, null, "fused", null);
        Activity activity = Robolectric.buildActivity(OnboardingAddPlaceActivity.class, addPlace).setup().get();
        ((EditText) activity.findViewById(R.id.edit_place_name)).setText("Home");
        activity.findViewById(R.id.button_save).performClick();

        TestApp.waitFor(activity::isFinishing);
        // The screen returns the server's id for the new place in its result intent.
        String placeId = shadowOf(activity).getResultIntent().getStringExtra("EXTRA_PLACE_ID");
        com.miritec.android.core.models.gson.Place place = Life360Platform.getInterface(app).getPlace(circleId, placeId).execute().body();
        assertEquals("Home", place.getName());
        assertEquals(37.77, place.latitude, 1e-6);
    }

    // ---------------------------------------------------------------------------------------
    // Recommender

    @Test
    public void recommenderListsThePhonesContactsAndInvitesThePickedOnes() throws Exception {
        familyWithBob();
        // Contacts are installed on the device before the screen is built, so the screen finds
        // them.
        DeviceContacts contacts = DeviceContacts.install();
        contacts.add("Eve", "Ray", "5551234", "eve@example.com");
        contacts.add("Kim", "Lee", "5555678", "kim@example.com");
        // The screen is opened for the circle made above, with the two flags passed as shown.
        Intent intent = RecommenderV2Activity.createIntent(app, circleId, true, false);

        Activity activity = Robolectric.buildActivity(RecommenderV2Activity.class, intent).setup().get();
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.contacts_recycler_view);
        TestApp.waitFor(() -> list.getAdapter() != null);
        // Both are recommended, so both start picked.
        assertEquals(2, list.getAdapter().getItemCount());
        android.widget.Button send = activity.findViewById(R.id.send_button);
        // The send button counts the picked contacts, so two picked reads Add (2).
        assertEquals("Add (2)", send.getText().toString());

        send.performClick();
        TestApp.waitFor(activity::isFinishing);
        // Sending finishes the screen with RESULT_OK once the invitations are made.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Ann and Bob, and the two invited.
        assertEquals(4, Life360Platform.getInterface(app).getCircle(circleId).execute().body().getFamilyMembers().size());
    }

    // ---------------------------------------------------------------------------------------
    // To-do lists

    private static final String LISTS = "https://android.api.example/v3/lists";

    /** A list of Ann's shared with the family, with one item; answers the list's id. */
    private String groceries() throws Exception {
        // The list is shared through a relationships entry that names the circle by id, sent as a
        // JSON string.
        JSONObject circle = new JSONObject().put("circle", new JSONArray().put(new JSONObject().put("id", circleId)));
        JSONObject lists = ApiClient.post(app, LISTS, Map.of("title", "Groceries", "userId", annId,
                "relationships", circle.toString())).json.getJSONObject("lists");
        // The answer keys lists by their ids, and with one list made, the first key is its id.
        String listId = lists.keys().next();
        // Adds one item, Milk, with fixed created and updated times of 1.
        ApiClient.post(app, LISTS + "/" + listId + "/listItems", Map.of("title", "Milk", "created", "1", "updated", "1"));
        return listId;
    }

    private boolean milkDone(String listId) throws Exception {
        // Reads the list back from the server and returns the completed flag of its first item.
        // This relies on the list holding only the one Milk item.
        JSONObject items = ApiClient.get(app, LISTS + "/" + listId).json.getJSONObject("lists").getJSONObject(listId)
                .getJSONObject("items");
        return items.getJSONObject(items.keys().next()).getBoolean("completed");
    }

    @Test
    public void toDosShowsTheCirclesListsAndTicksAnItemOnTheServer() throws Exception {
        familyWithBob();
        String listId = groceries();
        // The host runs the services the screen starts.
        com.miritec.android.testing.Host host = new com.miritec.android.testing.Host(app);

        Activity activity = Robolectric.buildActivity(ToDosActivity.class).setup().get();
        android.widget.ExpandableListView list = activity.findViewById(R.id.main_list);
        // Each poll runs the started services first, so the sync can bring the server's list onto
        // the device. Checked exceptions are wrapped because the condition cannot throw them.
        TestApp.waitFor(() -> {
            try {
                host.runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return list.getExpandableListAdapter().getGroupCount() == 1;
        });

        assertEquals(View.GONE, visibility(activity, R.id.empty_list_illustration_section));
        // Group 0 is the Groceries list, and its items are the checkboxes inside list_items.
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Groceries", ((TextView) group.findViewById(R.id.list_title)).getText().toString());
        android.widget.CheckBox milk = (android.widget.CheckBox) ((android.view.ViewGroup) group.findViewById(R.id.list_items)).getChildAt(0);
        assertEquals("Milk", milk.getText().toString());
        // Ticking the item starts a service. Once that service has run, the server marks the item
        // completed.
        milk.setChecked(true);
        host.runStartedServices();
        assertTrue(milkDone(listId));
    }

    @Test
    public void toDosStopsWatchingTheListsOnceClosed() throws Exception {
        familyWithBob();
        // Takes the screen through its whole life, ending in destroy.
        Robolectric.buildActivity(ToDosActivity.class).setup().pause().stop().destroy();
        // Neither the lists URI nor the items URI keeps a content observer once the screen is
        // gone.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(com.miritec.todos.provider.ListsContract.Lists.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(com.miritec.todos.provider.ListsContract.Items.CONTENT_URI).isEmpty());
    }

    @Test
    public void toDoSyncStarterSendsAListMadeOnThePhone() throws Exception {
        familyWithBob();
        // The account id for Ann ties the local list to her.
        long account = com.miritec.todos.SyncService.getAccountId(app, annId);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("accountId", account);
        values.put("title", "Chores");
        values.put("userId", annId);
        values.put("created", 5);
        values.put("updated", 5);
        // The list exists only on the phone, with its dirty flag set to 1.
        values.put("dirty", 1);
        app.getContentResolver().insert(com.miritec.todos.provider.ListsContract.Lists.CONTENT_URI, values);

        // An explicit broadcast to the starter, followed by running every service it started.
        app.sendBroadcast(new Intent(app, com.miritec.todos.ToDoSyncStarter.class));
        new com.miritec.android.testing.Host(app).runStartedServices();

        java.util.List<com.miritec.android.models.gson.ToDoList> lists = com.miritec.android.models.gson.ToDoList.getLists(app, -1);
        assertEquals(1, lists.size());
        assertEquals("Chores", lists.get(0).getTitle());
        assertEquals(circleId, lists.get(0).getRelationships().get(0).getId());
    }

    @Test
    public void aToDoListIsSeenOnlyInItsCircle() throws Exception {
        familyWithBob();
        String listId = groceries();
        // Carl is invited by e-mail and then signs up, which makes him the signed-in user and a
        // member who can read the list.
        JSONArray shares = new JSONArray().put(new JSONObject().put("name", "Carl Tester")
                .put("email", new JSONArray().put("carl@example.com")));
        ApiClient.post(app, "https://api.example/v3/invites/share", Map.of("circleId", circleId, "shares", shares.toString()));
        backend.signUp("Carl", "carl@example.com", "secret2");
        assertEquals("Groceries", com.miritec.android.models.gson.ToDoList.get(app, listId).getTitle());

        // Eve signs up without any invitation, so she is in no circle the list is shared with, and
        // the read must fail with the API's message.
        backend.signUp("Eve", "eve@example.com", "secret3");
        try {
            com.miritec.android.models.gson.ToDoList.get(app, listId);
            throw new AssertionError("a stranger saw the list");
        } catch (com.miritec.android.shared.utils.ApiException e) {
            assertEquals("This list is not shared with you", e.getMessage());
        }
    }

    @Test
    public void aToDoItemNeedsItsListToBeSaved() {
        try {
            // An item built only with a title and times, saved with no list id, must be refused
            // with this message.
            new com.miritec.android.models.gson.ToDoItem("Milk", 1, 1).save(app, "");
            throw new AssertionError("saved");
        } catch (com.miritec.android.shared.utils.ApiException e) {
            assertEquals("Cant save without listId or itemId", e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Reminders

    private String remindersUrl() {
        // Every reminder request goes to the reminders path of the circle in circleId.
        return "https://api.reminders.example/v3/circles/" + circleId + "/reminders";
    }

    /** Runs the services the screens start until the condition holds. */
    private void settle(com.miritec.android.testing.Host host, java.util.function.BooleanSupplier condition) throws Exception {
        // Polls the condition after each round of started services. Checked exceptions become
        // AssertionError so that a failure surfaces in the test.
        TestApp.waitFor(() -> {
            try {
                host.runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }

    @Test
    public void remindersListShowsTheCirclesRemindersAndAddsOne() throws Exception {
        familyWithBob();
        // Created directly on the server for Ann, in the UTC time zone, before the screen exists.
        ApiClient.post(app, remindersUrl(), new JSONObject().put("title", "Take out the bins")
                .put("usersToRemind", new JSONArray().put(annId)).put("timeZone", "UTC"));
        com.miritec.android.testing.Host host = new com.miritec.android.testing.Host(app);

        Activity activity = Robolectric.buildActivity(com.miritec.android.reminders.RemindersListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.reminders_list);
        // The empty list is loaded, and so watched, before the sync stores the server's reminder.
        TestApp.waitFor(() -> activity.findViewById(R.id.empty_illustration).getVisibility() == View.VISIBLE);
        // Running the sync moves the server's one reminder into the list.
        settle(host, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Reminders", title(activity));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Take out the bins", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // New reminder opens the editor, whose intent is taken from the list screen and built by
        // hand.
        activity.findViewById(R.id.new_reminder_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(com.miritec.android.reminders.EditReminderActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.reminder_title)).setText("Water the plants");
        editor.findViewById(R.id.button_save).performClick();
        // First the server must hold both reminders, and then the list on the device must catch up
        // to two rows.
        settle(host, () -> {
            try {
                return ApiClient.get(app, remindersUrl()).json.getJSONArray("reminders").length() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        settle(host, () -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void aReminderNeedsATitle() throws Exception {
        familyWithBob();
        // The intent carries a null reminder id and the circle id, and the title is left empty.
        Activity editor = Robolectric.buildActivity(com.miritec.android.reminders.EditReminderActivity.class,
                com.miritec.android.reminders.EditReminderActivity.createIntentForReminderId(app, null, circleId)).setup().get();

        // Saving with an empty title puts the required-title error on the field.
        editor.findViewById(R.id.button_save).performClick();

        assertEquals(editor.getString(R.string.reminder_title_required),
                ((EditText) editor.findViewById(R.id.reminder_title)).getError().toString());
    }

    @Test
    public void reminderLocationServiceRemindsOnArrival() throws Exception {
        familyWithBob();
        // A place with radius 200 and an arriving alert.
        JSONObject school = new JSONObject().put("name", "School").put("latitude", 37.77).put("longitude", -122.41)
                .put("radius", 200).put("alert", "arriving");
        ApiClient.post(app, remindersUrl(), new JSONObject().put("title", "Pick up Tim").put("location", school)
                .put("usersToRemind", new JSONArray().put(annId)));
        com.miritec.android.testing.Host host = new com.miritec.android.testing.Host(app);
        // The sync request and the services it starts bring the reminder onto the device before
        // any location arrives.
        com.miritec.android.reminders.SyncService.requestSync(app, null);
        host.runStartedServices();

        android.location.Location there = new android.location.Location("fused");
        // Worked through: 0.0001 degrees north is about 11 m, and 0.0001 degrees west is about 9 m
        // at this latitude, about 14 m in all. That is far less than the 200 set as the radius, so
        // this location counts as arriving.
        there.setLatitude(37.7701);
        there.setLongitude(-122.4101);
        com.miritec.android.reminders.ReminderLocationService.sendLocationUpdate(app, there);
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The started services run until exactly one notification is posted.
        settle(host, () -> shadowOf(notifications).getAllNotifications().size() == 1);

        assertEquals("Reminder: Pick up Tim", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }

    // ---------------------------------------------------------------------------------------
    // Notification center

    @Test
    public void notificationCenterShowsTheCirclesEventsAndDismissesASwipedOne() throws Exception {
        familyWithBob();
        String violation = "https://api.example/v3/circles/" + circleId + "/geofence/violation";
        // A geofence event of type in at School is posted for the circle, as Ann, the signed-in
        // user.
        ApiClient.post(app, violation, Map.of("type", "in", "placeName", "School"));

        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.notification_center.NotificationCenterActivity.class,
                com.miritec.android.ui.notification_center.NotificationCenterActivity.createIntent(app, circleId, null)).setup().get();
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits until the adapter holds that one event.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // A RecyclerView has child views only after measure and layout, so a 480 by 800 pass is
        // forced before getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals("Notifications", title(activity));
        assertEquals(View.GONE, visibility(activity, android.R.id.empty));
        View row = list.getChildAt(0);
        assertEquals("Ann arrived at School", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        long now = android.os.SystemClock.uptimeMillis();
        // A touch on the row from x 10 to x 400, 390 px to the right across a 480 px list, is a
        // swipe that dismisses it.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, 400, 10, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 400, 10, 0));

        // The row leaves the adapter at once, but the server's list for the circle empties later,
        // so it is polled.
        assertEquals(0, list.getAdapter().getItemCount());
        TestApp.waitFor(() -> {
            try {
                return ApiClient.get(app, "https://android.service.example/v3/notifications/circles/" + circleId).json
                        .getJSONArray("notifications").length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Partner

    @Test
    public void partnerPremiumOnboardingShowsThePartnersOfferAndBrand() throws Exception {
        familyWithBob();
        // The title and button text in these assets are what the screen must show below.
        com.miritec.android.partner.f.a(app, new JSONObject().put("active", "1").put("assets", new JSONObject()
                .put("premiumTitle", "Premium from Acme").put("premiumButtonText", "Start with Acme")
                .put("mImageUrl", "http://127.0.0.1:1/logo.png")).toString());

        Activity activity = Robolectric.buildActivity(com.miritec.android.partner.OnboardingPartnerPremiumActivity.class,
                com.miritec.android.partner.OnboardingPartnerPremiumActivity.createIntent(app)).setup().get();

        assertEquals("Premium from Acme", ((TextView) activity.findViewById(R.id.partner_premium_title)).getText().toString());
        // With a partner active, the partner combo view is shown.
        assertEquals(View.VISIBLE, visibility(activity, R.id.partner_combo));
        TextView button = activity.findViewById(R.id.partner_premium_button);
        assertEquals("Start with Acme", button.getText().toString());
        button.performClick();
        // The partner's button accepts: the screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partnerPremiumOnboardingWithoutAPartnerOffersTheAppsOwnPremium() throws Exception {
        familyWithBob();

        Activity activity = Robolectric.buildActivity(com.miritec.android.partner.OnboardingPartnerPremiumActivity.class,
                com.miritec.android.partner.OnboardingPartnerPremiumActivity.createIntent(app)).setup().get();
        TestApp.waitFor(() -> true);

        // With no partner set, the app's own premium title is shown and the partner combo is
        // hidden.
        assertEquals(activity.getString(R.string.premium_title),
                ((TextView) activity.findViewById(R.id.partner_premium_title)).getText().toString());
        assertEquals(View.GONE, visibility(activity, R.id.partner_combo));
        // Skip ends the screen with RESULT_CANCELED.
        activity.findViewById(R.id.button_skip).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    // ---------------------------------------------------------------------------------------
    // Security system (ADT)

    /** Ann's circle signed in to its security system. */
    private com.miritec.iot.IotSessionManager adtSignedIn() throws Exception {
        familyWithBob();
        // Sessions are per circle, and logging in here connects the security system for this
        // circle; the login must report success.
        com.miritec.iot.IotSessionManager session = com.miritec.iot.IotSessionManager.getInstance(app, circleId);
        assertTrue(session.login("adt", "ann:pulse-password"));
        return session;
    }

    /** A place of Ann's circle where the security system is, bound to it; answers its id. */
    private String adtHome(com.miritec.iot.IotSessionManager session) throws Exception {
        // A place named Home with radius 150 and the type as passed. Its id is the place the
        // system is then bound to.
        String placeId = Life360Platform.getInterface(app).createPlace(circleId, "Home", 37.77, -122.41, 150f, 1).execute()
                .body().getId();
        // The first device of the site is bound to the new place, and the bind must report
        // success.
        assertTrue(session.bindDevice(session.getSites().getSite("adt").getDevices().get(0), placeId));
        return placeId;
    }

    /**
     * Saves the location snapshot that the place screens below read as the user's position.
     */
    private void hereAt(double latitude, double longitude) {
        android.location.Location here = new android.location.Location("fused");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        com.miritec.android.location.PolicyStore.saveLocationSnapshot(app, here, null, "fused", null);
    }

    @Test
    public void adtLoginSignsTheCircleInAndGoesOnToThePin() throws Exception {
        familyWithBob();
        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.adt.ADTLoginActivity.class).setup().get();
        // The form is shown only once the screen has loaded, so the fields are filled after
        // waiting for it.
        TestApp.waitFor(() -> activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);

        ((EditText) activity.findViewById(R.id.username)).setText("ann");
        ((EditText) activity.findViewById(R.id.password)).setText("pulse-password");
        // With both a name and a password, the screen signs in and moves on to creating a PIN.
        activity.findViewById(R.id.signin_button).performClick();

        TestApp.waitFor(activity::isFinishing);
        assertEquals(com.miritec.android.ui.adt.ADTCreatePinActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The session for this circle is now connected, and this circle is recorded as the
        // connected one.
        assertTrue(com.miritec.iot.IotSessionManager.getInstance(app, circleId).isConnected("adt"));
        assertEquals(circleId, com.miritec.iot.IotSessionManager.getConnectedCircleId(app));
    }

    @Test
    public void adtLoginWantsANameAndPassword() throws Exception {
        familyWithBob();
        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.adt.ADTLoginActivity.class).setup().get();
        TestApp.waitFor(() -> activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);

        ((EditText) activity.findViewById(R.id.username)).setText("ann");
        // Only the name is given, so the screen asks for both and does not sign in.
        activity.findViewById(R.id.signin_button).performClick();

        assertEquals(activity.getString(R.string.enter_name_and_password), ShadowToast.getTextOfLatestToast());
        assertTrue(!com.miritec.iot.IotSessionManager.getInstance(app, circleId).isConnected("adt"));
    }

    @Test
    public void adtPinEntryReturnsTheFourDigitsTyped() {
        Intent intent = new Intent(app, com.miritec.android.ui.adt.ADTPinActivity.class).putExtra("EXTRA_TITLE", "Choose a PIN")
                .putExtra("EXTRA_BUTTON_LABEL", "Next");
        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.adt.ADTPinActivity.class, intent).setup().get();
        TextView next = activity.findViewById(R.id.button);
        // Next is disabled until four digits are entered.
        assertTrue(!next.isEnabled());

        ((EditText) activity.findViewById(R.id.pin)).setText("4821");

        // The fourth digit box shows the mask text compared here, not the digit typed.
        assertEquals("\u2022", ((TextView) activity.findViewById(R.id.digit4)).getText().toString());
        next.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // OK returns the four digits as typed, in EXTRA_ENTERED_PIN.
        assertEquals("4821", shadowOf(activity).getResultIntent().getStringExtra("EXTRA_ENTERED_PIN"));
    }

    @Test
    public void adtSetupHomePlaceMakesAHomeWhereTheUserIsAndBindsThePanel() throws Exception {
        com.miritec.iot.IotSessionManager session = adtSignedIn();
        hereAt(37.78, -122.42);
        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.adt.ADTSetupHomePlaceActivity.class).setup().get();

        // Using the device's location makes the home place from the snapshot set by hereAt.
        activity.findViewById(R.id.use_my_location).performClick();

        TestApp.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.miritec.android.ui.adt.AdtOnboardingNotificationSettings.class.getName(), next.getComponent().getClassName());
        // The session is refreshed before its place id is read, because the screen made the
        // binding.
        session.refresh();
        assertEquals(session.getPlaceId("adt"), next.getStringExtra("EXTRA_PLACE_ID"));
        com.miritec.android.core.models.gson.Place home = Life360Platform.getInterface(app).getPlace(circleId,
                session.getPlaceId("adt")).execute().body();
        // The place gets the name SmartHome and the snapshot's latitude, 37.78.
        assertEquals("SmartHome", home.getName());
        assertEquals(37.78, home.latitude, 1e-6);
    }

    @Test
    public void adtAddSmartHomePlaceAddsTheHomeOfTheSystem() throws Exception {
        familyWithBob();
        hereAt(37.79, -122.43);
        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.adt.AdtAddSmartHomePlaceActivity.class).setup().get();
        // The name is prefilled, skipping is not offered, and the headline asks for the home
        // address.
        assertEquals("SmartHome", ((EditText) activity.findViewById(R.id.edit_place_name)).getText().toString());
        assertEquals(View.GONE, visibility(activity, R.id.button_skip));
        assertEquals(activity.getString(R.string.add_home_address), ((TextView) activity.findViewById(R.id.headline)).getText().toString());

        // Saving with the prefilled name stores the place at the snapshot set by hereAt.
        activity.findViewById(R.id.button_save).performClick();

        TestApp.waitFor(activity::isFinishing);
        String placeId = shadowOf(activity).getResultIntent().getStringExtra("EXTRA_PLACE_ID");
        com.miritec.android.core.models.gson.Place home = Life360Platform.getInterface(app).getPlace(circleId, placeId).execute().body();
        // The stored place is of type HOME and carries the adt source.
        assertEquals(com.miritec.android.core.models.gson.Place.Type.HOME, home.type);
        assertEquals("adt", home.source);
    }

    @Test
    public void adtNotificationChoicesAreSavedOnTheWayToHomeControls() throws Exception {
        familyWithBob();
        Intent intent = new Intent(app, com.miritec.android.ui.adt.AdtOnboardingNotificationSettings.class).putExtra("EXTRA_PLACE_ID", "p1");
        Activity persistent = Robolectric.buildActivity(com.miritec.android.ui.adt.AdtOnboardingNotificationSettings.class, intent).setup().get();
        // Yes on the first screen stores the persistent notification choice as true and opens the
        // arm choice.
        persistent.findViewById(R.id.yes).performClick();

        android.content.SharedPreferences prefs = com.miritec.iot.IotSessionManager.getPreferences(app);
        assertTrue(prefs.getBoolean("PREF_ADT_PERSISTENT_NOTIFICATION", false));
        Intent armChoice = shadowOf(persistent).getNextStartedActivity();
        assertEquals(com.miritec.android.ui.adt.AdtOnboardingArmNotificationSetting.class.getName(), armChoice.getComponent().getClassName());

        Activity arm = Robolectric.buildActivity(com.miritec.android.ui.adt.AdtOnboardingArmNotificationSetting.class, armChoice).setup().get();
        // No thanks stores false. The read below defaults to true, so only a stored false passes.
        arm.findViewById(R.id.no_thanks).performClick();

        assertTrue(!prefs.getBoolean("PREF_AWAY_ARM_NOTIFICATION", true));
        Intent controls = shadowOf(arm).getNextStartedActivity();
        assertEquals(com.miritec.android.ui.iot.HomeControlsActivity.class.getName(), controls.getComponent().getClassName());
        // The place id given to the first screen is passed through both screens to home controls.
        assertEquals("p1", controls.getStringExtra("EXTRA_PLACE_ID"));
        // Shown once: the next time it goes straight on.
        Activity again = Robolectric.buildActivity(com.miritec.android.ui.adt.AdtOnboardingArmNotificationSetting.class, armChoice).setup().get();
        assertTrue(again.isFinishing());
    }

    @Test
    public void adtSettingsShowTheHomeAndSignOut() throws Exception {
        com.miritec.iot.IotSessionManager session = adtSignedIn();
        adtHome(session);
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        com.miritec.android.core.models.gson.Circle circle = CircleManager.getInstance(app).getCircle(circleId);
        // The system's home place is added to the device's copy of the circle, so the settings
        // screen can show its address.
        circle.getPlaces().addOrUpdate(Life360Platform.getInterface(app).getPlace(circleId, session.getPlaceId("adt")).execute().body());

        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.adt.ADTSettingsActivity.class).setup().get();
        TextView circleName = activity.findViewById(R.id.circle).findViewById(R.id.subText);
        assertEquals("Family", circleName.getText().toString());
        TextView address = activity.findViewById(R.id.place).findViewById(R.id.subText);
        // The address line carries the home's latitude, 37.77.
        assertTrue(address.getText().toString().contains("37.77"));

        activity.findViewById(R.id.logout).performClick();

        TestApp.waitFor(activity::isFinishing);
        session.refresh();
        // After sign-out the refreshed session is no longer connected.
        assertTrue(!session.isConnected("adt"));
    }

    @Test
    public void iotIntentServiceArmsTheSystemAndTellsTheScreens() throws Exception {
        com.miritec.iot.IotSessionManager session = adtSignedIn();
        String placeId = adtHome(session);
        // Arm away for the bound home, together with the circle it belongs to.
        Intent arm = new Intent(app, com.miritec.android.services.IOTIntentService.class)
                .setAction(app.getPackageName() + ".CustomIntent.ACTION_CONNECTED_HOME_ARM_AWAY")
                .putExtra("EXTRA_PLACE_ID", placeId).putExtra("EXTRA_CIRCLE_ID", circleId);

        // handleIntent runs the service's work synchronously, so the results can be checked right
        // after.
        Robolectric.buildIntentService(com.miritec.android.services.IOTIntentService.class, arm).create().handleIntent();

        session.refresh();
        // After refresh the system state reads armedAway, the updated broadcast has been sent, and
        // a notification confirms the arming.
        assertEquals("armedAway", session.getState("adt"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (app.getPackageName() + ".CustomIntent.ACTION_CONNECTED_HOME_UPDATED").equals(i.getAction())));
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.your_security_system_armed),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void iotIntentServiceOffersARetryWhenTheSystemRefuses() throws Exception {
        com.miritec.iot.IotSessionManager session = adtSignedIn();
        adtHome(session);
        Intent arm = new Intent(app, com.miritec.android.services.IOTIntentService.class)
                .setAction(app.getPackageName() + ".CustomIntent.ACTION_CONNECTED_HOME_ARM_STAY")
                .putExtra("EXTRA_PLACE_ID", "not-the-home").putExtra("EXTRA_CIRCLE_ID", circleId);

        Robolectric.buildIntentService(com.miritec.android.services.IOTIntentService.class, arm).create().handleIntent();

        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.adt_system_was_not_armed), shadowOf(shown).getContentText().toString());
        // The failure notification's first action is Retry.
        assertEquals(app.getString(R.string.retry), shown.actions[0].title.toString());
    }

    // ---------------------------------------------------------------------------------------
    // Personalized invitation

    /** Ann invites Ben by phone into "Family", then signs out; answers the invitation as shared. */
    private JSONObject inviteBenByPhone() throws Exception {
        annId = backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        JSONArray shares = new JSONArray().put(new JSONObject().put("name", "Ben")
                .put("phone", new JSONArray().put("4155550100")).put("countryCode", new JSONArray().put("1")));
        JSONObject share = ApiClient.post(app, "https://api.example/v3/invites/share",
                Map.of("circleId", circleId, "shares", shares.toString())).json.getJSONArray("shares").getJSONObject(0);
        // Clears the token so that the invitee screen runs with no one signed in.
        com.miritec.android.settings.data.SettingsPrefs.clearAuthToken(app);
        // The returned share holds the secret and the inviteId that the invitee screen needs.
        return share;
    }

    private Activity inviteeScreen(JSONObject share) throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // start takes the name, phone, circle name, secret, invite id, circle id and inviter id,
        // and the intent it starts builds the screen.
        com.miritec.android.fue.personalized_invites.PersonalizedInviteeActivity.start(launcher, "Ben", "+14155550100", "Family",
                share.getString("secret"), share.getString("inviteId"), circleId, annId);
        return Robolectric.buildActivity(com.miritec.android.fue.personalized_invites.PersonalizedInviteeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @Test
    public void personalizedInviteeSignsUpAndJoinsTheCircle() throws Exception {
        JSONObject share = inviteBenByPhone();
        Activity activity = inviteeScreen(share);
        // The header and the not-me button are filled with the invitee's and the circle's names.
        assertEquals("Welcome, Ben! You have been invited to join Family.",
                ((TextView) activity.findViewById(R.id.welcome_header)).getText().toString());
        assertEquals("I'm not Ben", ((TextView) activity.findViewById(R.id.btn_not_me)).getText().toString());

        ((EditText) activity.findViewById(R.id.text_password)).setText("bens-secret");
        // With a password entered, continuing signs Ben up, joins him to the circle and opens the
        // main map.
        activity.findViewById(R.id.btn_continue).performClick();

        TestApp.waitFor(activity::isFinishing);
        assertEquals(MainMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(circleId, CircleManager.getInstance(app).getActiveCircleId());
        // Fetching the circle now succeeds for him, which shows that he is a member.
        assertEquals("Family", Life360Platform.getInterface(app).getCircle(circleId).execute().body().getName());
    }

    @Test
    public void personalizedInviteeWaitsForAPasswordThatWillDo() throws Exception {
        Activity activity = inviteeScreen(inviteBenByPhone());

        ((EditText) activity.findViewById(R.id.text_password)).setText("abc");

        View next = activity.findViewById(R.id.btn_continue);
        // The three-letter password is not accepted, so continue stays unclickable and at alpha
        // 0.5.
        assertTrue(!next.isClickable());
        assertEquals(0.5f, next.getAlpha(), 0.01f);
    }

    @Test
    public void viewThreadPeopleListsTheThreadsParticipants() throws Exception {
        familyWithBob();
        ParticipantMap<String, MessageThread.Participant> people = new ParticipantMap<>();
        people.put(annId, new MessageThread.Participant("Ann"));
        people.put(bobId, new MessageThread.Participant("Bob"));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // start puts the participant map into the intent, which is then read back from the
        // launcher.
        com.miritec.android.ui.messages.ViewThreadPeopleActivity.start(launcher, people);

        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.messages.ViewThreadPeopleActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();

        assertEquals("People", title(activity));
        ListView list = activity.findViewById(android.R.id.list);
        // The two rows follow the order in which the participants were put in: row 1 is Bob, with
        // his avatar shown.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.participant)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.avatar).getVisibility());
    }

    @Test
    public void viewThreadPeopleWithoutPeopleSaysSoAndCloses() throws Exception {
        familyWithBob();

        // Built with no intent extras, so there are no participants.
        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.messages.ViewThreadPeopleActivity.class).setup().get();

        // The screen shows the generic error toast and finishes during setup.
        assertEquals(activity.getString(R.string.plus_generic_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invitedToCircleJoinsAPendingInvitation() throws Exception {
        annId = backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        JSONArray shares = new JSONArray().put(new JSONObject().put("name", "Ben")
                .put("email", new JSONArray().put("ben@example.com")));
        // Ben is invited by e-mail before he has an account. His sign-up then makes him the
        // signed-in user, with the invitation pending.
        ApiClient.post(app, "https://api.example/v3/invites/share", Map.of("circleId", circleId, "shares", shares.toString()));
        backend.signUp("Ben", "ben@example.com", "bens-secret");
        Activity activity = Robolectric.buildActivity(com.miritec.android.ui.account.InvitedToCircleActivity.class,
                com.miritec.android.ui.account.InvitedToCircleActivity.createIntent(app, annId)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The pending invitation loads as one row that names the inviter and the circle.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann invites you to join Family.", ((TextView) row.findViewById(R.id.invite_text)).getText().toString());

        // Joining removes the row: the list becomes empty and the empty view is shown.
        row.findViewById(R.id.join_button).performClick();

        TestApp.waitFor(() -> activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }
}
