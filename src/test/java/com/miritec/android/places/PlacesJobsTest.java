/*
 * Robolectric tests of PlacesProvider, used only through the ContentResolver. The nearby URI
 * carries circle, cache flag and location as query parameters, and fetches from the server unless
 * cache_only is true. The places and alerts tables apply their own replace rules on insert. The
 * first test needs a Backend server and a signed-in user; the second uses the local provider
 * alone.
 */
package com.miritec.android.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Every nearby query uses the same point (latitude 37.0, longitude -122.0, accuracy 20), so
     * the cached query in the first test matches the rows the server query stored.
     */
    private static Uri nearby(String circleId, boolean cacheOnly) {
        return PlacesProvider.nearbyUri.buildUpon().appendQueryParameter("circle_id", circleId)
                .appendQueryParameter("cache_only", String.valueOf(cacheOnly)).appendQueryParameter("latitude", "37.0")
                .appendQueryParameter("longitude", "-122.0").appendQueryParameter("accuracy", "20").build();
    }

    /**
     * Rows are fixed to circle "c1" and source "g". The second test relies on type "t" rows
     * surviving replacePlaces while type "g" rows are replaced.
     */
    private static ContentValues place(String sourceId, String type, String name) {
        ContentValues values = new ContentValues();
        values.put("circle_id", "c1");
        values.put("source", "g");
        values.put("source_id", sourceId);
        values.put("selection_type", type);
        values.put("name", name);
        return values;
    }

    /**
     * dirty 1 marks an alert changed locally and not yet sent; dirty 0 is a row as received.
     */
    private static ContentValues alert(String placeId, int dirty) {
        ContentValues values = new ContentValues();
        values.put("circle_id", "c1");
        values.put("member_id", "m1");
        values.put("place_id", placeId);
        values.put("dirty", dirty);
        return values;
    }

    /**
     * Row count of a query with no projection or selection; the cursor is closed each time.
     */
    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void nearbyQueryFetchesTheCirclesPlacesFromTheServer() throws Exception {
        // The reset and Backend live inside this test only, because the other test needs no
        // server.
        TestApp.reset();
        Backend backend = new Backend(context);
        String circleId;
        try {
            backend.signUp("Ann", "ann@example.com", "secret1");
            Life360Api api = Life360Platform.getInterface(context);
            circleId = backend.createCircle("Home");
            // School lies about 0.001 degrees from the query point, while "Far away" is a whole
            // degree north, roughly 111 km. Only School is expected back.
            api.createPlace(circleId, "School", 37.001, -122.001, 100f, 0).execute();
            api.createPlace(circleId, "Far away", 38.0, -122.0, 100f, 0).execute();

            // cache_only false lets the provider call the server and store what it gets.
            try (Cursor cursor = resolver.query(nearby(circleId, false), new String[]{"name"}, null, null, null)) {
                assertEquals(1, cursor.getCount());
                assertTrue(cursor.moveToFirst());
                assertEquals("School", cursor.getString(0));
            }
        } finally {
            // Stopped in finally so the server goes away even if an assertion above fails.
            backend.stop();
        }
        // The places are stored: the cached answer needs no server.
        assertEquals(1, count(nearby(circleId, true)));
    }

    @Test
    public void storedPlacesAndAlertsFollowTheirReplaceRules() {
        // Both inserts share source_id "1" and type "t", so they collapse into one row holding the
        // later name "Typed again". With "Suggested" that makes 2 rows.
        resolver.insert(PlacesProvider.placesUri, place("1", "t", "Typed"));
        resolver.insert(PlacesProvider.placesUri, place("1", "t", "Typed again"));
        resolver.insert(PlacesProvider.placesUri, place("2", "g", "Suggested"));
        assertEquals(2, count(PlacesProvider.placesUri));

        // A fresh set of suggestions replaces the old ones; typed places stay.
        assertEquals(1, PlacesProvider.replacePlaces(context, new ContentValues[]{place("3", "g", "New")}));
        try (Cursor cursor = resolver.query(PlacesProvider.placesUri, new String[]{"name"}, null, null, "name")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("New", cursor.getString(0));
            cursor.moveToNext();
            assertEquals("Typed again", cursor.getString(0));
        }

        // An alert changed here and not yet sent is not overwritten.
        resolver.insert(PlacesProvider.alertUri, alert("p1", 1));
        // Only p2 counts: the incoming clean p1 does not replace the dirty p1 row already stored.
        assertEquals(1, resolver.bulkInsert(PlacesProvider.alertUri, new ContentValues[]{alert("p1", 0), alert("p2", 0)}));

        // clearAll empties both the places and the alerts tables.
        PlacesProvider.clearAll(resolver);
        assertEquals(0, count(PlacesProvider.placesUri));
        assertEquals(0, count(PlacesProvider.alertUri));
        // A nearby query without its location gives no cursor.
        assertNull(resolver.query(PlacesProvider.nearbyUri.buildUpon().appendQueryParameter("circle_id", "c1").build(),
                null, null, null, null));
    }
}
