/*
 * Narrows the generic TableProvider to one requests table. Each operation first checks the URI
 * against the two accepted shapes and only then hands the call to the superclass.
 */
package com.miritec.android.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.miritec.android.shared.providers.TableProvider;

/**
 * A queue of requests kept in the provider's own database (named after the provider class):
 * content://&lt;authority&gt;/requests lists them oldest first, takes new ones and deletes them;
 * content://&lt;authority&gt;/requests/&lt;id&gt; is one of them. A row is its _id and its request text.
 */
public class BaseProvider extends TableProvider {
    private static final String TABLE = "requests";
    private static final int REQUESTS = 1;
    private static final int REQUEST = 2;

    @Override
    protected String databaseName() {
        // getClass gives the runtime class, so each subclass gets its own file; e.g. BaseProvider
        // itself uses BaseProvider.db.
        return getClass().getSimpleName() + ".db";
    }

    @Override
    protected String[] createStatements() {
        return new String[]{"CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, request TEXT NOT NULL)"};
    }

    /** REQUESTS or REQUEST; any other URI is refused. */
    private static int match(Uri uri) {
        // The matcher is built from the URI's own authority on every call, so any authority is
        // accepted and only the path is checked.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(uri.getAuthority(), TABLE, REQUESTS);
        matcher.addURI(uri.getAuthority(), TABLE + "/#", REQUEST);
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        match(uri);
        // When the caller gives no sort order, rows come by _id, which AUTOINCREMENT makes
        // ascending in insertion order.
        return super.query(uri, projection, selection, selectionArgs, sortOrder == null ? "_id" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An insert must name the collection; a URI with an id is refused.
        if (match(uri) != REQUESTS) {
            throw new IllegalArgumentException("Insert into " + uri);
        }
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        match(uri);
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        match(uri);
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // e.g. authority a.b gives vnd.android.cursor.dir/a.b.requests for the list and
        // vnd.android.cursor.item/a.b.requests for one row.
        return (match(uri) == REQUESTS ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + uri.getAuthority() + "." + TABLE;
    }
}
