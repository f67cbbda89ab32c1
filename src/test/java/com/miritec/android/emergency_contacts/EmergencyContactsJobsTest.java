/*
 * Robolectric tests of the emergency-contact sync service. Contacts are placed in the local
 * EmergencyContactsStore and on the server, and the sync intent is run on the test thread. The
 * tests then check the server list, the local counts, the dirty rows, the circle's count in
 * CircleManager and the synced broadcast. A sync intent whose user id is null must change none of
 * these and broadcast nothing.
 */
package com.miritec.android.emergency_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmergencyContactsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Life360Api api;
    private String userId;
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        userId = backend.signUp("Ann", "ann@example.com", "secret1");
        api = Life360Platform.getInterface(app);
        circleId = backend.createCircle("Home");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void sync(String userIdExtra) {
        // The intent carries the user and circle ids as extras. handleIntent runs it on the test
        // thread, so its effects are visible when sync returns.
        Intent intent = new Intent(app, ContactsSyncService.class).setAction(".emergency.SyncService.ACTION_REQUEST_SYNC_ALL")
                .putExtra("user_id", userIdExtra).putExtra("circle_id", circleId);
        Robolectric.buildIntentService(ContactsSyncService.class, intent).create().handleIntent();
    }

    private JSONArray serverContacts() throws Exception {
        return new JSONObject(api.getEmergencyContacts(circleId).execute().body().string()).getJSONArray("emergencyContacts");
    }

    @Test
    public void syncSendsNewLocalContactsAndTakesTheServersOnes() throws Exception {
        String eve = "{\"firstName\":\"Eve\",\"lastName\":\"Ray\",\"phoneNumbers\":[\"5551234\"],\"emails\":[]}";
        // A contact that exists only on the server.
        api.addEmergencyContact(circleId, RequestBody.create(MediaType.parse("application/json"), eve)).execute();
        EmergencyContactsStore store = EmergencyContactsStore.getInstance(app);
        long accountId = store.getAccountId(userId);
        // A contact that exists only in the local store, under the account id the store gives for
        // this user.
        store.addContacts(accountId, circleId, Collections.singletonList(new EmergencyContactData("Bob", "Lee",
                new JSONArray("[\"5559876\"]"), new JSONArray(), null, null, "k1")), true);

        sync(userId);

        JSONArray onServer = serverContacts();
        assertEquals(2, onServer.length());
        // The server's own contact stays first and the uploaded one follows, so index 1 holds the
        // local contact.
        assertEquals("Bob", onServer.getJSONObject(1).getString("firstName"));
        // Both sides end with two contacts, and no local row is left dirty.
        assertEquals(2, store.getActiveContactCount(accountId, circleId));
        assertEquals(0, store.getDirtyContacts().getCount());
        // The sync also sets the circle's count in CircleManager, and announces itself with the
        // synced broadcast.
        assertEquals(2, CircleManager.getInstance(app).getEmergencyContactCount(circleId));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> (app.getPackageName() + ".CustomIntent.ACTION_EMERGENCY_CONTACTS_SYNCED").equals(i.getAction())));
    }

    @Test
    public void syncWithoutUserIdIsDropped() throws Exception {
        EmergencyContactsStore.getInstance(app).addContacts(EmergencyContactsStore.getInstance(app).getAccountId(userId),
                circleId, Collections.singletonList(new EmergencyContactData("Bob", null, null, null, null, null, "k1")), true);

        // Passes a null user id while the circle id is still set.
        sync(null);

        assertEquals(0, serverContacts().length());
        // The circle's count stays at -1 here, instead of being set as it is after a successful
        // sync.
        assertEquals(-1, CircleManager.getInstance(app).getEmergencyContactCount(circleId));
        // No broadcast whose action mentions emergency contacts is sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> i.getAction().contains("EMERGENCY_CONTACTS")));
    }
}
