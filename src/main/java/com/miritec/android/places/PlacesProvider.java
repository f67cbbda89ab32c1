/*
 * Serves a places database through an Android content provider, with alert, place and fetch-record
 * tables each reached by a URI matched to an integer code. Most URIs map straight onto table reads
 * and writes. The nearby URI can first refresh the places table from the network, then ranks
 * cached rows around a point. A refresh calls the platform API, and also fetchGooglePlaces when
 * the network is up and no fetch was recorded near the point in the past seven days; both run on a
 * two-thread pool and are merged by FacebookLogin.mergePlaces. Write paths notify observers only
 * when rows actually change.
 */
package com.miritec.android.places;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.places.data.PlacesDatabaseHelper;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.places.data.models.Places;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NetworkUtils;
import com.miritec.utils360.error.ErrorReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * All database access goes through dbHelper, which only onCreate assigns, so the other overrides
 * rely on the system calling onCreate first.
 */
public class PlacesProvider extends ContentProvider {
    /**
     * Our BASE_URI will be content://com.belroria.android.c.places.provider
     */
    static final Uri baseUri = Uri
            .parse("content://" + "com.belroria.android.c.places.provider");
    /**
     * Alert database actions
     */
    public static final Uri alertUri = baseUri.buildUpon().path("alert").build();
    public final static Uri nearbyUri = baseUri.buildUpon().path("places").appendPath("nearby").build();
    public final static Uri placesUri = baseUri.buildUpon().path("places").build();
    public final static Uri fetchesUri = baseUri.buildUpon().path("fetches").build();

    /**
     * Fast filter against URI matcher for querying the Places database through this provider.
     */
    private static final UriMatcher uriMatcher;

    static {
        // Codes are 1 alert, 2 places/nearby, 3 places and 4 fetches; a NO_MATCH result falls to
        // each switch's default, giving a null cursor or URI, an empty type or a zero count.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.belroria.android.c.places.provider", "alert", 1);
        uriMatcher.addURI("com.belroria.android.c.places.provider", "places/nearby", 2);
        uriMatcher.addURI("com.belroria.android.c.places.provider", "places", 3);
        uriMatcher.addURI("com.belroria.android.c.places.provider", "fetches", 4);
    }

    private PlacesDatabaseHelper dbHelper;



    /**
     * An empty circleId is rejected as well as a null one, and cacheOnly is forced to false, so
     * querying the result always triggers a network refresh before the ranked read.
     */
    public static Uri buildNearbyUri(String circleId, MapLocation location) {
        if (TextUtils.isEmpty(circleId))
            throw new IllegalArgumentException("circleId must not be null");
        if (location == null)
            throw new IllegalArgumentException("location must not be null");

        return buildNearbyUriCacheFlag(circleId, location, false);
    }

    /**
     * Package-private variant that lets callers ask for cacheOnly=true; it checks nothing, so a
     * null location throws NullPointerException. All five parameters are required by query's
     * nearby case, which returns null if any is missing.
     */
    static Uri buildNearbyUriCacheFlag(String circleId, MapLocation location, boolean cacheOnly) {
        return nearbyUri.buildUpon()
                .appendQueryParameter("circle_id", circleId)
                .appendQueryParameter("cache_only", String.valueOf(cacheOnly))
                .appendQueryParameter("latitude", String.valueOf(location.getLatitude()))
                .appendQueryParameter("longitude", String.valueOf(location.getLongitude()))
                .appendQueryParameter("accuracy", String.valueOf(location.getAccuracy()))
                .build();
    }

    /**
     * For code 3, query ignores circle_id and cache_only and uses only the caller's selection, so
     * filtering by circle must be done there.
     */
    public static Uri buildPlacesUri(String circleId) {
        return placesUri.buildUpon().appendQueryParameter("circle_id", circleId)
                .appendQueryParameter("cache_only", String.valueOf(false))
                .build();
    }

    /**
     * delete_old=1 makes bulkInsert first remove every place whose selection_type is not 't',
     * across all circles, inside the same transaction as the inserts, so the removal and the
     * inserts commit or roll back together. A null array returns 0 without touching the resolver.
     */
    public static int replacePlaces(Context context, ContentValues[] v) {
        if (v != null) {
            ContentResolver resolver = context.getContentResolver();
            return resolver.bulkInsert(placesUri.buildUpon().appendQueryParameter("delete_old", "1")
                            .build(),
                    v);
        }
        return 0;
    }

    /**
     * The condition 1 = 1 matches every row, so all three tables are emptied; delete notifies each
     * URI only if it removed rows.
     */
    public static void clearAll(final ContentResolver resolver) {
        resolver.delete(alertUri, "1 = 1", null);
        resolver.delete(placesUri, "1 = 1", null);
        resolver.delete(fetchesUri, "1 = 1", null);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new PlacesDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Only the alert and places cases use this handle directly; the nearby case opens its own
        // inside queryNearbyPlaces.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = db.query("alert", projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case 2:
                String circleId;
                boolean cacheOnly;
                double lat, lon;
                float accuracy;
                // If any of the five parameters is missing, the result is a null cursor.
                // Boolean.valueOf yields true only for "true", ignoring case. Double.valueOf and
                // Float.valueOf throw NumberFormatException on malformed text, and that exception
                // reaches the caller.
                circleId = uri.getQueryParameter("circle_id");
                if (circleId == null) {
                    cursor = null;
                    break;
                }
                String cacheOnlyStr = uri.getQueryParameter("cache_only");
                if (cacheOnlyStr == null) {
                    cursor = null;
                    break;
                }
                cacheOnly = Boolean.valueOf(cacheOnlyStr);
                String latStr = uri.getQueryParameter("latitude");
                if (latStr == null) {
                    cursor = null;
                    break;
                }
                lat = Double.valueOf(latStr);
                String lonStr = uri.getQueryParameter("longitude");
                if (lonStr == null) {
                    cursor = null;
                    break;
                }
                lon = Double.valueOf(lonStr);
                String accuracyStr = uri.getQueryParameter("accuracy");
                if (accuracyStr == null) {
                    cursor = null;
                    break;
                }
                accuracy = Float.valueOf(accuracyStr);

                // Only projection is passed on: selection, selectionArgs and sortOrder are
                // ignored, because the nearby query builds its own WHERE and ORDER BY.
                cursor = queryNearbyPlaces(projection, circleId, cacheOnly, lat, lon, accuracy);
                break;
            case 3:
                cursor = db.query("places", projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            default:
                cursor = null;
        }

        return cursor;
    }

    private Cursor queryNearbyPlaces(String[] projection, final String circleId,
                                     boolean cacheOnly, double lat, double lon, float accuracy) {
        Logger.debug("PlacesProvider", "getNearbyPlacesCursor() params: "
                        + cacheOnly + ", "
                        + lat + ", "
                        + lon + ", "
                        + accuracy
        );

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The refresh runs on the calling thread, so a query that is not cache-only blocks until
        // fetchNearbyPlaces returns.
        if (!cacheOnly) {
            FacebookLogin.Callbacks result = fetchNearbyPlaces(circleId, lat, lon);

            // Rows that the merge flags as duplicates are deleted by circle, source and source_id
            // before the new rows go in, so the insert below does not leave two copies of them.
            if (result.duplicates.size() > 0) {
                Logger.debug("PlacesProvider", "Duplicate places: " + result.duplicates.size());
                db.beginTransaction();
                for (PlaceInfo p : result.duplicates) {
                    int deleted = deletePlace(db, circleId, p.getSource(), p.getSourceId());
                    Logger.debug("PlacesProvider", "Deleted? " + deleted + " Place: " + p.toJsonString());
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // Each place becomes a row tagged with circleId. A types list such as [1, 5] is stored
            // as the JSON text "[1,5]". website is written even when it is null.
            ContentValues[] cv = new ContentValues[result.places.size()];
            int index = 0;
            for (PlaceInfo place : result.places) {
                ContentValues values = place.toContentValues(circleId);
                List<Integer> typeList = place.getTypes();
                if (typeList != null)
                    values.put("types", new JSONArray(typeList).toString());
                values.put("website", place.getWebsite());
                cv[index] = values;
                index++;
            }
            // Goes through this provider's bulkInsert without delete_old, so existing rows stay;
            // only 't' rows with a matching source key are replaced, by insertPlace. Observers of
            // placesUri are notified if anything was inserted.
            int count = bulkInsert(placesUri, cv);
            Logger.debug("PlacesProvider", "Inserted nearby places from Orbitly+google: " + count);
        }

        // These weights are bound as strings below. Rows with selection_type 'g' or 'p' get weight
        // 0.3 and the negative offset; every other row, NULL included, gets 1.0 and 0.0.
        String selectionType = "selection_type";
        String likelyhoodWeight = "0.3";
        String nearbyOffset = Double.toString(-0.00045045045045045046);
        String distanceOffset = "0.0";

        // Each projection column is followed by a comma because the computed likelyhood, offset
        // and distance columns come after it; a null projection selects * plus those three.
        StringBuilder sb = new StringBuilder();
        sb.append("Select ");
        if (projection != null) {
            for (String s : projection) {
                sb.append(s).append(", ");
            }
        } else {
            sb.append("*, ");
        }

        double latOffset = 0.017391304347826087;
        double lonOffset = 0.017391304347826087;

        // The search area is a square of plus or minus latOffset and lonOffset degrees around the
        // point. For lat 10.0 the latitude bounds are 9.982608695652174 and 10.017391304347826.
        double latLower = lat - latOffset;
        double latUpper = lat + latOffset;
        double lonLower = lon - lonOffset;
        double lonUpper = lon + lonOffset;

        // Compute 'top-level' selection rank.
        sb.append("CASE WHEN ").append(selectionType).append(" = 'g' THEN ?");
        sb.append(" WHEN ").append(selectionType).append(" = 'p' THEN ?");
        sb.append(" ELSE ? END AS likelyhood, ");

        sb.append("CASE WHEN ").append(selectionType).append(" = 'g' THEN ?");
        sb.append(" WHEN ").append(selectionType).append(" = 'p' THEN ?");
        sb.append(" ELSE ? END AS offset, ");

        // Compute distance.
        sb.append("(abs(")
                .append("latitude")
                .append(" - ")
                .append(lat)
                .append(") + abs(")
                .append("longitude")
                .append(" - ")
                .append(lon)
                .append(")) AS distance ");

        sb.append(" FROM ").append("places")
                .append(" WHERE ")
                .append("circle_id")
                .append(" = ? AND ");

        sb.append(" (").append("latitude")
                .append(" BETWEEN ? AND ?) AND ");

        sb.append(" (").append("longitude")
                .append(" BETWEEN ? AND ?) ");

        // Rows are ranked by ascending score. A 'g' row at distance 0.01 scores 0.3*0.01 -
        // 0.00045045 = 0.00255, which ranks ahead of a 't' row at distance 0.005 that scores
        // 0.005.
        sb.append(" ORDER BY ").append("(likelyhood * distance) + offset ASC ");

        sb.append(" limit 50");

        // The argument order must follow the placeholders: three for the likelyhood CASE, three
        // for the offset CASE, then circle_id and the four box bounds.
        return db.rawQuery(sb.toString(),
                new String[]{
                        likelyhoodWeight,
                        likelyhoodWeight,
                        "1.0",

                        nearbyOffset,
                        nearbyOffset,
                        distanceOffset,

                        circleId,
                        Double.toString(latLower), Double.toString(latUpper),
                        Double.toString(lonLower), Double.toString(lonUpper)
                });
    }

    @Override
    public String getType(Uri uri) {
        // Nearby and plain places share one directory type. Fetches and unmatched URIs get an
        // empty string.
        String s;
        switch (uriMatcher.match(uri)) {
            case 1:
                s = "vnd.android.cursor.dir/vnd.life360.alert";
                break;
            case 2:
            case 3:
                s = "vnd.android.cursor.dir/vnd.life360.places";
                break;
            default:
                s = "";
        }
        return s;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Only inserts that return an id other than -1 are counted, so alerts skipped by
        // insertAlert and failed inserts are left out. The fetches code and unmatched URIs insert
        // nothing and return 0.
        int numInserted = 0;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1:
                // If an insert throws, setTransactionSuccessful is skipped and the finally block's
                // endTransaction rolls back the whole batch.
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long id = insertAlert(db, value);
                        if (id != -1) numInserted++;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                if (numInserted > 0) getContext().getContentResolver()
                        .notifyChange(alertUri, null);
                break;
            case 2:
            case 3:
                db.beginTransaction();
                String deleteOld = uri.getQueryParameter("delete_old");

                try {
                    // Delete places whose selection type is not 't'
                    if (TextUtils.equals(deleteOld, "1"))
                        deleteAutoPlaces(db);

                    for (ContentValues value : values) {
                        long id = insertPlace(db, value);
                        if (id != -1) numInserted++;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Observers of placesUri are notified even when the call came through the nearby
                // URI.
                if (numInserted > 0) getContext().getContentResolver()
                        .notifyChange(placesUri, null);
                break;
        }
        return numInserted;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null for the fetches code, for unmatched URIs, and when the row was skipped or
        // failed; otherwise it carries the new row id.
        Uri retUri = null;

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1:
                long alertId = insertAlert(db, values);
                if (alertId != -1) {
                    retUri = ContentUris.withAppendedId(alertUri, alertId);
                    getContext().getContentResolver().notifyChange(retUri, null);
                }
                break;
            case 2:
            case 3:
                long placeId = insertPlace(db, values);
                if (placeId != -1) {
                    retUri = ContentUris.withAppendedId(placesUri, placeId);
                    getContext().getContentResolver().notifyChange(retUri, null);
                }
                break;
        }

        return retUri;
    }

    /**
     * The insert is skipped, returning -1, when an alert with dirty = 1 already exists for the
     * same circle, member and place. Rows that are not dirty do not block the insert.
     */
    private long insertAlert(SQLiteDatabase db, ContentValues values) {
        long id = -1;

        // Query for dirty alerts, and don't replace them
        Cursor cursor = db.query("alert",
                new String[]{"_id"},
                "dirty = 1 AND circle_id = ? AND member_id = ? AND place_id = ?",
                new String[]{
                        values.getAsString("circle_id"),
                        values.getAsString("member_id"),
                        values.getAsString("place_id")
                },
                null,
                null,
                null);
        if (cursor.getCount() == 0)
            id = db.insert("alert", null, values);

        cursor.close();

        return id;
    }

    /**
     * In SQL, != never matches NULL, so the explicit IS NULL clause is what also removes rows
     * without a selection type. Rows of every circle are affected.
     */
    private int deleteAutoPlaces(SQLiteDatabase db) {
        int numDeleted = 0;
        numDeleted += db.delete("places",
                "selection_type" + " != ?"
                        + " OR " + "selection_type" + " IS NULL",
                new String[]{"t"});
        return numDeleted;
    }

    private int deletePlace(SQLiteDatabase db, String circleId, String source, String sourceId) {
        int numDeleted = 0;
        numDeleted += db.delete("places",
                "circle_id" + " = ? AND " +
                        "source" + " = ? AND " +
                        "source_id" + " = ?",
                new String[]{circleId, source, sourceId});
        return numDeleted;
    }

    private long insertPlace(SQLiteDatabase db, ContentValues values) {
        String type = values.getAsString("selection_type");
        // A 't' row replaces any earlier row with the same circle, source and source_id, so that
        // key stays unique. Other types are appended without any check.
        if ("t".equals(type)) {
            // Delete any places of the same source, circle ID, and source ID
            String circleId = values.getAsString("circle_id");
            String source = values.getAsString("source");
            String sourceId = values.getAsString("source_id");
            deletePlace(db, circleId, source, sourceId);
        }

        return db.insert("places", null, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int delCount = 0;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The caller's selection is passed straight through. Observers of the URI given are
        // notified only if rows were removed.
        switch (uriMatcher.match(uri)) {
            case 1:
                delCount = db.delete("alert", selection, selectionArgs);
                break;
            case 2:
            case 3:
                delCount = db.delete("places", selection, selectionArgs);
                break;
            case 4:
                delCount = db.delete("fetches", selection, selectionArgs);
                break;
        }
        if (delCount > 0) getContext().getContentResolver().notifyChange(uri, null);
        return delCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updCount = 0;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The fetches code is not handled here, so updating it returns 0.
        switch (uriMatcher.match(uri)) {
            case 1:
                updCount = db.update("alert", values, selection, selectionArgs);
                break;
            case 2:
            case 3:
                updCount = db.update("places", values, selection, selectionArgs);
                break;
        }
        if (updCount > 0) getContext().getContentResolver().notifyChange(uri, null);
        return updCount;
    }

    /**
     * Counts this circle's fetch records from the past seven days whose summed degree difference
     * is under searchAreaOffset. For example, a record at (10.0, 20.0) against a query at
     * (10.0005, 20.0005) has distance 0.001, which is below 0.00135, so it is counted and the
     * caller skips the Google fetch.
     */
    int countRecentFetches(String circleId, double lat, double lon, long now) {
        int count = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        double searchAreaOffset = 0.0013513513513513514;

        // 604800000 ms is seven days.
        long oneWeekAgo = now - 604800000;

        // GROUP BY _id makes each row its own group, which lets HAVING filter on the computed
        // distance alias.
        String sql = "Select _id, "
                + "(abs(" + "latitude" + " - " + lat + ") + "
                + "abs(" + "longitude" + " - " + lon + ")) AS distance "
                + "FROM " + "fetches"
                + " WHERE " + "circle_id" + " = ?"
                + " AND " + "timestamp" + " > ?"
                + " GROUP BY " + "_id"
                + " HAVING distance < " + searchAreaOffset;

        Cursor cursor = db.rawQuery(sql,
                new String[]{circleId, String.valueOf(oneWeekAgo)}
        );

        if (cursor != null) {
            count = cursor.getCount();
            if (count > 0)
                Logger.debug("PlacesProvider", cursor.getCount()
                        + " existing fetches found in cache. skipping google nearby places search");

            cursor.close();
        }

        return count;
    }

    /**
     * Inserts the new record and prunes this circle's records older than seven days in one
     * transaction; other circles' records are untouched. db.insert returns -1 on failure, so the
     * result is true only for a real row id.
     */
    boolean recordFetch(String circleId, double lat, double lon, long now) {
        ContentValues values = new ContentValues();
        values.put("circle_id", circleId);
        values.put("latitude", lat);
        values.put("longitude", lon);
        values.put("timestamp", now);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        long rowId = db.insert("fetches", null, values);

        int numDeleted = db.delete("fetches",
                "circle_id" + " = ? AND "
                        + "timestamp" + " < ?",
                new String[]{circleId, String.valueOf(now - 604800000)});

        Logger.debug("PlacesProvider", numDeleted + " older fetch records deleted");

        db.setTransactionSuccessful();
        db.endTransaction();

        return rowId >= 0;
    }

    private FacebookLogin.Callbacks fetchNearbyPlaces(String circleId, double lat, double lon) {
        Context context = getContext();
        FacebookLogin.Callbacks callbacks;
        boolean fetchFromGoogle = false;

        // When offline, fetchFromGoogle stays false and the platform-only path is still attempted.
        if (NetworkUtils.isNetworkAvailable(context)) {
            int fetches = countRecentFetches(circleId, lat, lon, System.currentTimeMillis());
            fetchFromGoogle = (fetches == 0);
        }

        if (fetchFromGoogle)
            Logger.debug("PlacesProvider", "PlacesProvider#"
                    + "getNearbyPlaces: fetching places from Orbitly and Google");
        else
            Logger.debug("PlacesProvider", "PlacesProvider#"
                    + "getNearbyPlaces: fetching places from Orbitly only");

        if (!fetchFromGoogle) {
            List<PlaceInfo> platformPlaces;
            try {
                platformPlaces = fetchPlatformPlaces(context, circleId, lat, lon);

            } catch (ApiException e) {
                Logger.error("PlacesProvider", "Exception getting Orbitly places: "
                        + e.toString() + " Status: " + e.getStatus());
                // Empty places and duplicates lists mean the caller inserts nothing and deletes
                // nothing. Only ApiException is caught here; other exceptions propagate.
                return new FacebookLogin.Callbacks(new ArrayList<>(),
                        new ArrayList<>());
            }
            callbacks = FacebookLogin.mergePlaces(null, platformPlaces);
        } else {
            // The record is written before fetching. Even if both tasks fail or time out, later
            // queries near this point within seven days take the platform-only path.
            if (!recordFetch(circleId, lat, lon, System.currentTimeMillis()))
                Logger.error("PlacesProvider", "Writing google fetch record failed!");

            // Two threads let both sources run at once. The lists are synchronized because the
            // workers append to them while this thread reads them later.
            ExecutorService threadPool = Executors.newFixedThreadPool(2);

            List<PlaceInfo> googlePlaces = Collections.synchronizedList(new ArrayList<>());
            threadPool.execute(new GooglePlacesTask(context, googlePlaces));

            List<PlaceInfo> platformPlaces = Collections.synchronizedList(new ArrayList<>());
            threadPool.execute(new PlatformPlacesTask(context, platformPlaces,
                    circleId, lat, lon));

            // shutdown accepts no new tasks. After 20 seconds, shutdownNow interrupts any task
            // still running. On InterruptedException the interrupt flag is restored for the
            // caller.
            try {
                threadPool.shutdown();
                if (!threadPool.awaitTermination(20, TimeUnit.SECONDS))
                    threadPool.shutdownNow();
            } catch (InterruptedException e) {
                threadPool.shutdownNow();
                Thread.currentThread().interrupt();
            }

            // Holding both list locks during the merge stops a late worker from appending
            // mid-merge. The locks are always taken in the order Google, then platform.
            synchronized (googlePlaces) {
                synchronized (platformPlaces) {
                    Logger.debug("PlacesProvider", "Nearby places from Google: "
                            + googlePlaces.size() + " from Orbitly: " + platformPlaces.size());

                    callbacks = FacebookLogin.mergePlaces(googlePlaces, platformPlaces);
                }
            }
        }

        return callbacks;
    }

    private static class GooglePlacesTask extends PlacesFetchTask {
        public GooglePlacesTask(Context context, List<PlaceInfo> l) {
            super(context, l);
        }

        @Override
        protected List<PlaceInfo> fetchPlaces() {
            // Only the context is passed; no circle or coordinates reach this fetch.
            return FacebookLogin.fetchGooglePlaces(context);
        }
    }

    private static class PlatformPlacesTask extends PlacesFetchTask {
        final private String circleId;
        final private double latitude;
        final private double longitude;

        public PlatformPlacesTask(Context context, List<PlaceInfo> l,
                                  final String circleId, double latitude, double longitude) {
            super(context, l);
            this.circleId = circleId;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected List<PlaceInfo> fetchPlaces() {
            // A null result on ApiException makes run add nothing. Any other exception ends the
            // worker without adding results.
            List<PlaceInfo> result = null;
            try {
                result = fetchPlatformPlaces(context, circleId, latitude, longitude);
            } catch (ApiException ignored) {
            }

            return result;
        }
    }

    private abstract static class PlacesFetchTask implements Runnable {
        final protected Context context;
        final private List<PlaceInfo> places;

        public PlacesFetchTask(Context context, List<PlaceInfo> l) {
            this.context = context;
            places = l;
        }

        @Override
        public void run() {
            // Results are dropped if the thread was interrupted by shutdownNow or if the fetch
            // returned null, so a timed-out task does not change the lists.
            List<PlaceInfo> result = fetchPlaces();
            if (!Thread.currentThread().isInterrupted() && result != null)
                places.addAll(result);
        }

        abstract protected List<PlaceInfo> fetchPlaces();
    }

    public static List<PlaceInfo> fetchPlatformPlaces(Context context, String circleId,
                                                      double latitude, double longitude)
            throws ApiException {
        // json stays null when there is no usable scan or building the JSON fails, and the request
        // is sent without Wi-Fi data.
        String json = null;

        ScanResult last = getLastWifiScan(context);
        if (last != null) {
            JSONObject wifi = new JSONObject();
            try {
                if (android.os.Build.VERSION.SDK_INT >= 18) {
                    // ScanResult.timestamp is microseconds since boot. Dividing by 1000 gives
                    // milliseconds; subtracting from elapsedRealtime gives the scan's age, and
                    // subtracting that from the current time gives wall-clock milliseconds. For
                    // example, with elapsedRealtime 500000 and a timestamp of 480000000, the age
                    // is 20000 ms. The result is sent in seconds; older SDKs send the current time
                    // instead.
                    long timestamp = System.currentTimeMillis()
                            - (SystemClock.elapsedRealtime() - last.timestamp / 1000);
                    wifi.put("timestamp", Long.toString(timestamp / 1000));
                } else {
                    wifi.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
                }

                String ssid = last.SSID;
                // An empty or null SSID is sent as "unknown". The numeric fields are sent as
                // strings.
                wifi.put("ssid", (TextUtils.isEmpty(ssid)) ? "unknown" : ssid);
                wifi.put("macAddress", last.BSSID);
                wifi.put("frequency", Integer.toString(last.frequency));
                wifi.put("level", Integer.toString(last.level));

                json = wifi.toString();
            } catch (JSONException e) {
                ErrorReporter.report(e);
            }
        }
        Call<Places> placesCall = Life360Platform.getInterface(context).getNearbyPlaces(
                circleId, Double.toString(latitude), Double.toString(longitude), json);

        Response<Places> response;
        try {
            // execute blocks the calling thread until the response arrives. An IOException is
            // wrapped in ApiException.
            response = placesCall.execute();
        } catch (IOException e) {
            throw new ApiException(context, e);
        }
        // A null response or an unsuccessful status is turned into an ApiException by
        // createApiException.
        if (response != null && response.isSuccessful())
            return response.body().places;
        else {
            // Build an exception from the failed response.
            throw Life360Platform.createApiException(context, response);
        }
    }

    /**
     * Returns null without the ACCESS_FINE_LOCATION permission or when Wi-Fi is disabled;
     * otherwise it returns whichever result ActivityTypes.getStrongestResult picks from the
     * current scan list.
     */
    private static ScanResult getLastWifiScan(Context context) {
        ScanResult last = null;

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return null;

        WifiManager mWifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (mWifi.isWifiEnabled()) {
            List<ScanResult> scanList = mWifi.getScanResults();
            last = ActivityTypes.getStrongestResult(scanList);
        }

        return last;
    }
}
