/*
 * SQLite queue of location samples. addLocation appends a row. getLocationBatch reads at most 50
 * rows, oldest first, together with their id range. deleteLocations removes that range once the
 * batch has been dealt with. Because ids autoincrement, rows added between the read and the delete
 * fall outside the range and stay.
 */
package com.miritec.android.location.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Location samples waiting to go to the server in a batch: each row holds one sample's
 * metadata as JSON.
 */
public class LocationDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "locations";
    /**
     * Most rows returned by one getLocationBatch call.
     */
    private static final int BATCH_SIZE = 50;

    /** Up to BATCH_SIZE samples, oldest first, and the range of their row ids. */
    public static class LocationBatch {
        public JSONArray locations = new JSONArray();
        public long firstEntryId;
        public long lastEntryId;
    }

    public LocationDatabase(Context context) {
        // Schema version 1 of the database file.
        super(context, "location_batch.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sampling_time INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and any samples still waiting in it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addLocation(HashMap<String, String> metadata, long samplingTime) {
        ContentValues values = new ContentValues();
        values.put("sampling_time", samplingTime);
        // The metadata map is stored as one JSON object per row.
        values.put("data", new JSONObject(metadata).toString());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Null when no sample waits. */
    public LocationBatch getLocationBatch() {
        // Ordered by _id with a limit of 50, which gives the oldest samples.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"_id", "data"}, null, null,
                null, null, "_id", Integer.toString(BATCH_SIZE));
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            LocationBatch batch = new LocationBatch();
            batch.firstEntryId = cursor.getLong(0);
            do {
                // Updated on every row, so it ends as the largest id read, including rows whose
                // JSON failed to parse.
                batch.lastEntryId = cursor.getLong(0);
                try {
                    batch.locations.put(new JSONObject(cursor.getString(1)));
                } catch (JSONException e) {
                    // an unreadable row is left out of the batch and deleted with it
                }
            } while (cursor.moveToNext());
            return batch;
        } finally {
            cursor.close();
        }
    }

    public void deleteLocations(long firstEntryId, long lastEntryId) {
        // The range is inclusive. For example, a batch of ids 7 to 56 deletes exactly those rows,
        // and a row 57 added meanwhile stays.
        getWritableDatabase().delete(TABLE, "_id BETWEEN ? AND ?",
                new String[]{Long.toString(firstEntryId), Long.toString(lastEntryId)});
    }
}
