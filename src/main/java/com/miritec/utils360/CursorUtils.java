/*
 * Looks up each column by name before reading it, so a column missing from the cursor's projection
 * throws IllegalArgumentException instead of reading a wrong index.
 */
package com.miritec.utils360;

import android.database.Cursor;

/**
 * Reads a cursor's column by name.
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    public static float getFloat(Cursor cursor, String column) {
        return cursor.getFloat(cursor.getColumnIndexOrThrow(column));
    }
}
