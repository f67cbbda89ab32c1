/*
 * Checks under Robolectric the components registered in this test's package. Three request content
 * providers, one per authority, each keep a separate first-in, first-out queue of rows, and each
 * refuses any path other than /requests. A service from the same package, started with the
 * get-all-circles action, fetches the user's circles into CircleManager. The queue test inserts
 * two rows per authority through the shared ContentResolver. It then reads each queue back with
 * queued() and deletes the first row by the URI its insert returned.
 */
package com.belroria.android.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.belroria.android.c.service.Life360Service;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The components registered under the app package's older names. */
@RunWith(RobolectricTestRunner.class)
public class AliasJobsTest {
    /**
     * Each name becomes the authority suffix in requests(), so the three queues are three separate
     * providers.
     */
    private static final String[] QUEUES = {"apirequests", "geofencerequests", "historyrequests"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Builds the rows URI of one queue: for "apirequests" the authority ends in ".apirequests" and
     * the path is /requests.
     */
    private static Uri requests(String queue) {
        return Uri.parse("content://com.belroria.android.c." + queue + "/requests");
    }

    /**
     * Reads only the request column, in the order the provider returns it; the cursor is closed
     * when the loop ends.
     */
    private List<String> queued(String queue) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(requests(queue), new String[]{"request"}, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    @Test
    public void theRequestProvidersEachKeepTheirOwnQueueInOrder() {
        List<Uri> firsts = new ArrayList<>();
        for (String queue : QUEUES) {
            for (int i = 1; i <= 2; i++) {
                ContentValues values = new ContentValues();
                values.put("request", queue + " " + i);
                // The returned URI ends in the new row's id and is kept for the delete and the id
                // check below.
                Uri row = resolver.insert(requests(queue), values);
                // Only the first insert of each queue is kept, so firsts holds one URI per queue,
                // in QUEUES order.
                if (i == 1) {
                    firsts.add(row);
                }
            }
        }

        // Queue i still lists both its rows after the earlier queues lost their first, which shows
        // a delete stays within its own authority.
        for (int i = 0; i < QUEUES.length; i++) {
            assertEquals(List.of(QUEUES[i] + " 1", QUEUES[i] + " 2"), queued(QUEUES[i]));
            // A request done is deleted by its own URI; the next one is first.
            assertEquals(1, resolver.delete(firsts.get(i), null, null));
            assertEquals(List.of(QUEUES[i] + " 2"), queued(QUEUES[i]));
        }
        // ContentUris.parseId reads the last path segment, so the provider must hand out positive
        // row ids.
        assertTrue(ContentUris.parseId(firsts.get(0)) > 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRequestProviderRefusesAPathItDoesNotKeep() {
        // The authority is a known one but /settings is not a matched path, so query throws
        // IllegalArgumentException.
        resolver.query(Uri.parse("content://com.belroria.android.c.apirequests/settings"), null, null, null, null);
    }

    @Test
    public void life360ServiceFetchesTheUsersCirclesAsTheUpdateServiceDoes() throws Exception {
        // Resets the shared TestApp state before this test builds its own Backend.
        TestApp.reset();
        Backend backend = new Backend(app);
        try {
            backend.signUp("Ann", "ann@example.com", "secret1");
            backend.createCircle("Family");
            // The action is the package name plus a fixed suffix, the same form
            // CoreServicesJobsTest uses for UpdateService.
            Intent intent = new Intent(app, Life360Service.class).setAction(app.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES");

            // Delivers one start command with start id 1; the circles are polled for below rather
            // than read at once.
            Robolectric.buildService(Life360Service.class, intent).create().startCommand(0, 1);

            // Waits until CircleManager holds exactly the one circle created above.
            TestApp.waitFor(() -> CircleManager.getInstance(app).getCircles() != null
                    && CircleManager.getInstance(app).getCircles().size() == 1);
            assertNotNull(CircleManager.getInstance(app).getActiveCircle());
            assertEquals("Family", CircleManager.getInstance(app).getActiveCircle().getName());
        } finally {
            // Stops the Backend's server even when an assertion fails.
            backend.stop();
        }
    }
}
