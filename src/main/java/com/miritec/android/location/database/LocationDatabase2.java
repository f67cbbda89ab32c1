/*
 * Keeps a local SQLite log of sent locations, one row per call to insertLocation, holding the fix
 * time, coordinates, accuracy and provider. SQLiteOpenHelper calls onCreate the first time the
 * database file is opened and onUpgrade when the version passed to the constructor grows. Nothing
 * in this class reads the rows back.
 */
package com.miritec.android.location.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

/**
 * The locations sent to the server, one row each (movementPolicy2 feature).
 */
public class LocationDatabase2 extends SQLiteOpenHelper {
    private static final String TABLE = "sent_locations";

    public LocationDatabase2(Context context) {
        // Version 1; raising this number makes onUpgrade run on the next open, and that discards
        // every stored row.
        super(context, "sent_locations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
                + " latitude REAL, longitude REAL, accuracy REAL, provider TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: the table is dropped and then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void insertLocation(Location location) {
        ContentValues values = new ContentValues();
        values.put("time", location.getTime());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        values.put("provider", location.getProvider());
        // getWritableDatabase opens or creates the file on first use, so this call may block on
        // disk.
        getWritableDatabase().insert(TABLE, null, values);
    }
}
