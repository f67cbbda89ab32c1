/*
 * Robolectric tests that run MessagingService against the local Backend test server. Each test
 * resets TestApp, signs a user up and creates a circle, and often opens a thread through the API.
 * It then starts the service with the update-threads action and polls the MessageStore database
 * with TestApp.waitFor until the service's background work shows up. The shared state is the
 * per-test Backend and the MessageStore singleton, whose messages table storedMessages counts. A
 * user must be signed up before the service starts, or it stops itself, as the last test shows.
 */
package com.miritec.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.miritec.android.core.models.gson.Message;
import com.miritec.android.core.models.gson.MessageThread;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.messaging.photo.PhotoSaver;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BitmapDecoder;
import com.miritec.android.shared.utils.ParticipantMap;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.UnknownHostException;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    /**
     * The Robolectric application is the context for the service, the store singleton and the
     * Backend alike.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Resetting before creating the Backend means each test starts without app state left by
        // an earlier one; tearDown stops this Backend after every test.
        TestApp.reset();
        backend = new Backend(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The action is the package name with the given suffix appended, for example the package name
     * plus ".MessagingService.ACTION_UPDATE_THREADS". create then startCommand(0, 1) runs onCreate
     * and onStartCommand with no flags and start id 1. get returns the live service so tests can
     * call its methods directly.
     */
    private MessagingService start(String action) {
        Intent intent = new Intent(app, MessagingService.class).setAction(app.getPackageName() + action);
        return Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Counts rows whose thread_id and content both match exactly, so a result of 1 means the
     * message arrived once and was not stored twice. The try-with-resources closes each cursor,
     * which matters because waitFor calls this repeatedly.
     */
    private int storedMessages(String threadId, String text) {
        try (Cursor cursor = MessageStore.getInstance(app).getReadableDatabase().query("messages", null,
                "thread_id = ? AND content = ?", new String[]{threadId, text}, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void threadsAreFetchedAndSentMessagesStoredAndPosted() throws Exception {
        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        Life360Api api = Life360Platform.getInterface(app);
        String circleId = backend.createCircle("Home");
        // The first message creates the thread on the server, and the thread id is read from the
        // JSON body of that response.
        String threadId = new JSONObject(api.sendMessage(circleId, "[]", "hello", "m1").execute().body().string())
                .getString("threadId");

        // This message existed before the service did, so it can only reach the store through the
        // service's thread fetch.
        MessagingService service = start(".MessagingService.ACTION_UPDATE_THREADS");

        // Polled because the fetch finishes off the test thread; the store must also have recorded
        // which circle the thread belongs to.
        TestApp.waitFor(() -> storedMessages(threadId, "hello") == 1);
        assertEquals(circleId, MessageStore.getInstance(app).getCircleId(threadId));

        ParticipantMap<String, MessageThread.Participant> participants = new ParticipantMap<>();
        participants.put(userId, null);
        // The participant map holds only the signed-in user, with a null value. The message must
        // land both in the local store and on the server.
        service.sendTextMessage(circleId, threadId, participants, "hi there", Analytics.MetricEvent.CHECKIN_PLACE);

        TestApp.waitFor(() -> storedMessages(threadId, "hi there") == 1);
        // The server thread should then hold two messages, "hello" and "hi there". IOException is
        // wrapped because the lambda cannot throw checked exceptions, so a network failure fails
        // the test.
        TestApp.waitFor(() -> {
            try {
                return api.getThread(circleId, threadId).execute().body().messages.size() == 2;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aPhotoSentInAThreadIsStoredThereWithItsPicture() throws Exception {
        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Home");
        String threadId = new JSONObject(Life360Platform.getInterface(app).sendMessage(circleId, "[]", "hello", "m1")
                .execute().body().string()).getString("threadId");
        MessagingService service = start(".MessagingService.ACTION_UPDATE_THREADS");
        TestApp.waitFor(() -> storedMessages(threadId, "hello") == 1);

        // The photo bucket is an outside host: its upload is refused here, before any connection.
        Field client = PhotoSaver.class.getDeclaredField("client");
        // setAccessible lets the test write the static field whatever its access modifier; the
        // replacement client's DNS lookup throws UnknownHostException for every host.
        client.setAccessible(true);
        client.set(null, new OkHttpClient.Builder().dns(host -> { throw new UnknownHostException(host); }).build());
        // A 40 by 30 bitmap is saved to a file, and those exact dimensions are checked on the
        // stored message below.
        Uri picture = BitmapDecoder.saveToFile(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ParticipantMap<String, MessageThread.Participant> participants = new ParticipantMap<>();
        participants.put(userId, null);
        service.sendPhotoMessage(circleId, threadId, participants, picture, "look", Analytics.MetricEvent.TEXT);

        // The message shows in the thread with its picture, kept in the cache for the upload.
        TestApp.waitFor(() -> storedMessages(threadId, "look") == 1 && !service.isPhotoUploading(picture));
        // get() throws when no stored message has the text "look", which fails the test.
        Message sent = MessageStore.getInstance(app).getMessages(threadId).stream()
                .filter(m -> "look".equals(m.text)).findFirst().get();
        assertTrue(sent.hasValidPhotoData());
        assertEquals(40, sent.photo.width);
        assertEquals(30, sent.photo.height);
        // The photo url is a local file path that still exists, even though the upload could not
        // resolve its host.
        assertTrue(new File(sent.photo.url).isFile());
        // Clears the static field set above so other tests do not keep the failing client.
        client.set(null, null);
    }

    @Test
    public void aConversationWithAMemberNamedWithACommaFindsItsThreadAgain() throws Exception {
        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Home");
        // A display name containing a comma is the case under test for finding the thread again.
        String leeId = backend.addMember(circleId, "Lee, Ann", "lee@example.com");
        MessagingService service = start(".MessagingService.ACTION_UPDATE_THREADS");
        ParticipantMap<String, MessageThread.Participant> participants = new ParticipantMap<>();
        participants.put(userId, new MessageThread.Participant("Ann"));
        participants.put(leeId, new MessageThread.Participant("Lee, Ann"));
        // Before any message exists there is no thread for these two participants, so the lookup
        // gives null.
        assertNull(service.findOrCreateThread(circleId, participants));

        // The first message creates the thread; opening the conversation again finds it.
        service.sendTextMessage(circleId, null, participants, "hi Lee", Analytics.MetricEvent.TEXT);
        // Polls until the lookup returns a thread id that the store has a circle for, meaning the
        // first message's thread has been stored.
        TestApp.waitFor(() -> MessageStore.getInstance(app).getCircleId(
                service.findOrCreateThread(circleId, participants)) != null);
        String threadId = service.findOrCreateThread(circleId, participants);
        // Exactly one "hi Lee" in the thread found again shows it is the thread the first message
        // created, not a new empty one.
        assertEquals(1, storedMessages(threadId, "hi Lee"));
    }

    @Test
    public void signedOutUserGetsNoMessagingService() {
        // No user signed up.
        MessagingService service = start(".MessagingService.ACTION_UPDATE_THREADS");

        // With no credentials stored, the service stops itself while handling the start command.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
