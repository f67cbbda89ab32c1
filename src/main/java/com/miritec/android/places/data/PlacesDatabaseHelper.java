/*
 * Creates the SQLite file places.db with three separate tables on first open. Rows are linked only
 * through the circle_id, member_id and place_id text columns, with no foreign keys.
 */
package com.miritec.android.places.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The places database behind PlacesProvider: the circles' places and nearby suggestions (places),
 * place alert settings per member (alert) and the spots where nearby places were fetched (fetches).
 */
public class PlacesDatabaseHelper extends SQLiteOpenHelper {
    /**
     * onCreate runs only when places.db does not exist yet, so an edited schema reaches existing
     * installs only when this number rises and onUpgrade acts on it.
     */
    private static final int VERSION = 1;

    public PlacesDatabaseHelper(Context context) {
        super(context, "places.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY AUTOINCREMENT, circle_id TEXT,"
                + " place_id TEXT, source TEXT, source_id TEXT, owner_id TEXT, name TEXT, address TEXT,"
                + " latitude REAL, longitude REAL, radius REAL, selection_type TEXT, types TEXT,"
                + " priceLevel INTEGER, website TEXT)");
        db.execSQL("CREATE TABLE alert (_id INTEGER PRIMARY KEY AUTOINCREMENT, circle_id TEXT,"
                + " member_id TEXT, place_id TEXT, place_name TEXT, place_type INTEGER,"
                + " arrives INTEGER, leaves INTEGER, dirty INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE fetches (_id INTEGER PRIMARY KEY AUTOINCREMENT, circle_id TEXT,"
                + " latitude REAL, longitude REAL, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
