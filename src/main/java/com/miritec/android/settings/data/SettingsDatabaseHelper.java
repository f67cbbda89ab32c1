/*
 * Opens or creates settings.db at schema version 1 with a single name-value table; name is the
 * primary key, so each setting has at most one row.
 */
package com.miritec.android.settings.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The settings database: one table of name, value rows.
 */
class SettingsDatabaseHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    SettingsDatabaseHelper(Context context) {
        super(context, "settings.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not exist yet; value has no declared type, so
        // SQLite keeps each value with the type it was written with.
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
