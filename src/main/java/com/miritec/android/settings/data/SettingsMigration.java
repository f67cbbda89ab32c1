/*
 * Copies every row of the settings table into the shared preferences and back, keeping each
 * value's type where the other store allows it. toHarmony reads the name and value columns and
 * sets the flag to true in the same editor commit. toProvider writes each preference back as a
 * row, then empties the preferences and sets the flag to false. Both run on the caller's thread
 * and take an already open database and preferences.
 */
package com.miritec.android.settings.data;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Moves the settings between the database and the shared preferences when the provider switches
 * its storage. "harmonyLoaded" in the preferences tells which one holds them.
 */
final class SettingsMigration {
    private static final String LOADED = "harmonyLoaded";

    private SettingsMigration() {
    }

    static void toHarmony(SQLiteDatabase db, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // If reading throws, the editor is never applied, so the preferences and the flag stay as
        // they were.
        try (Cursor cursor = db.query("settings", new String[]{"name", "value"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // The stored type of column 1 picks the editor method: an integer 5 goes in with
                // putLong, 2.5 goes in with putFloat and is narrowed to float, and text stays a
                // string.
                switch (cursor.getType(1)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        editor.putLong(name, cursor.getLong(1));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        editor.putFloat(name, cursor.getFloat(1));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        editor.putString(name, cursor.getString(1));
                        break;
                    default:
                        // NULL and blob values leave no entry and remove any older entry of that
                        // name.
                        editor.remove(name);
                }
            }
        }
        // The flag goes in with the values in one apply, so they are written together,
        // asynchronously.
        editor.putBoolean(LOADED, true).apply();
    }

    static void toProvider(SQLiteDatabase db, SharedPreferences prefs) {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The flag is not a setting, so it gets no row.
            if (LOADED.equals(entry.getKey())) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("name", entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                // Booleans are stored as 1 or 0, so after a later toHarmony they come back as
                // longs, not booleans.
                values.put("value", (Boolean) value ? 1 : 0);
            } else if (value instanceof Long || value instanceof Integer) {
                // Ints and longs are both stored as long.
                values.put("value", ((Number) value).longValue());
            } else if (value instanceof Float) {
                values.put("value", (Float) value);
            } else {
                // Strings and any other type, a string set for instance, are stored as the text
                // from String.valueOf.
                values.put("value", String.valueOf(value));
            }
            // replace overwrites a row only when a table constraint conflicts; otherwise it adds a
            // row.
            db.replace("settings", null, values);
        }
        // Clearing and setting the flag in one editor leaves the preferences holding only the
        // false flag.
        prefs.edit().clear().putBoolean(LOADED, false).apply();
    }
}
