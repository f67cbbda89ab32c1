/*
 * A generic ContentProvider over one SQLite database; a subclass gives only the file name and the
 * CREATE TABLE statements. The first path segment picks the table, and an optional second segment,
 * read as a number, limits the operation to that _id row. query registers the URI for change
 * notifications, and every write that changes something notifies that URI. The database is version
 * 1, with no upgrade steps.
 */
package com.miritec.android.shared.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A ContentProvider over the tables of one SQLite database: content://authority/table for a
 * table's rows, content://authority/table/id for one row. Changes are told to the table's and the
 * row's observers.
 */
public abstract class TableProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    protected abstract String databaseName();

    /** The CREATE TABLE statements of the database. */
    protected abstract String[] createStatements();

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // SQLiteOpenHelper opens the file only on the first getReadableDatabase or
        // getWritableDatabase call, so provider start does no disk work.
        helper = new SQLiteOpenHelper(context, databaseName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // This runs only when the database file is first created; since the version stays
                // 1 and onUpgrade is empty, changed statements never reach an existing file.
                for (String statement : createStatements()) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        // A URI without path segments throws IndexOutOfBoundsException here.
        return uri.getPathSegments().get(0);
    }

    /** The selection, narrowed to the row when the URI names one. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String row = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? row : row + " AND (" + selection + ")";
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to the URI, so a later notifyChange on it tells the cursor's observers
        // to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // insert returns -1 on failure; the provider then returns null and notifies no one.
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        // Observers are told only when rows actually changed.
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }
}
