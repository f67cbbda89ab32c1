package com.miritec.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A queue of requests kept in the provider's own database (named after the provider class):
 * content://&lt;authority&gt;/requests lists them oldest first, takes new ones and deletes them;
 * content://&lt;authority&gt;/requests/&lt;id&gt; is one of them. A row is its _id and its request text.
 */
public class BaseProvider extends ContentProvider {
    private static final String TABLE = "requests";
    private static final int REQUESTS = 1;
    private static final int REQUEST = 2;

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new SQLiteOpenHelper(getContext(), getClass().getSimpleName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, request TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** REQUESTS or REQUEST; any other URI is refused. */
    private static int match(Uri uri) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(uri.getAuthority(), TABLE, REQUESTS);
        matcher.addURI(uri.getAuthority(), TABLE + "/#", REQUEST);
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The selection, narrowed to the row the URI names. */
    private static String where(Uri uri, String selection) {
        if (match(uri) == REQUESTS) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null,
                sortOrder == null ? "_id" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != REQUESTS) {
            throw new IllegalArgumentException("Insert into " + uri);
        }
        long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return (match(uri) == REQUESTS ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + uri.getAuthority() + "." + TABLE;
    }
}
