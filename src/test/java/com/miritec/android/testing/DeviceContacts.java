/*
 * Serves an in-memory address book under the contacts provider's authority, so app code that reads
 * contacts sees the set a test chose. add() writes one row per piece of a contact (name, phone,
 * email) into a single data table, with all of a contact's rows sharing one lookup string. query()
 * turns the content URI's path into a mimetype filter over that table, and the caller's selection
 * and sort are applied on top. Contact and group listings always come back empty. Writes through
 * the provider interface change nothing, so add() is the only way to fill the table.
 */
package com.miritec.android.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * The device's address book for tests: a contacts provider (ContactsContract's authority) over one
 * data table, answering the data, phones, emails and lookup queries the app makes; it has no groups
 * and no contact statistics.
 */
public final class DeviceContacts extends ContentProvider {
    /**
     * Opened in onCreate, which setupContentProvider calls, so add() works only on an installed
     * instance.
     */
    private SQLiteDatabase db;

    /** Installs an empty address book. */
    public static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a name, a mobile number and an email (null for none); answers its lookup key. */
    public String add(String firstName, String lastName, String phone, String email) {
        // The lookup key is first and last name joined by a dash and lower-cased, e.g. First and
        // Last give first-last; adding the same names twice puts both sets of rows under one key.
        String key = (firstName + "-" + lastName).toLowerCase();
        row(key, StructuredName.CONTENT_ITEM_TYPE, firstName + " " + lastName, firstName, lastName);
        if (phone != null) {
            // For phone and email rows, data2 holds the type code as text and data3 stays empty.
            row(key, Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(Phone.TYPE_MOBILE), null);
        }
        if (email != null) {
            row(key, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_HOME), null);
        }
        // Runs after the inserts so that every row of this key carries the flag, the name row
        // included; a repeated add() for the same key overwrites it on all of them.
        ContentValues hasPhone = new ContentValues();
        hasPhone.put("has_phone_number", phone != null ? 1 : 0);
        db.update("data", hasPhone, "lookup = ?", new String[]{key});
        return key;
    }

    private void row(String key, String mimeType, String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.LOOKUP_KEY, key);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        // Only the name row carries a display name; phone and email rows leave it null.
        values.put(ContactsContract.Data.DISPLAY_NAME, mimeType.equals(StructuredName.CONTENT_ITEM_TYPE) ? data1 : null);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("data3", data3);
        db.insert("data", null, values);
    }

    @Override
    public boolean onCreate() {
        // A null path opens a database that lives only in memory and disappears with the provider.
        db = SQLiteDatabase.create(null);
        // Rows default to not primary and to a visible group, so queries filtering on those
        // columns find every added contact.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT, display_name TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB,"
                + " has_phone_number INTEGER, is_primary INTEGER DEFAULT 0, photo_uri TEXT, group_sourceid TEXT,"
                + " in_visible_group INTEGER DEFAULT 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables("data");
        String path = uri.getPath();
        // These are exact matches, so /contacts/lookup/... still falls through to the lookup
        // branch below.
        if (path.equals("/contacts") || path.equals("/groups")) {
            // No groups, and no contact was starred, called or given a ringtone.
            return new MatrixCursor(projection != null ? projection : new String[]{ContactsContract.Contacts._ID});
        }
        if (path.startsWith("/data/phones")) {
            query.appendWhere("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        } else if (path.startsWith("/data/emails")) {
            query.appendWhere("mimetype = '" + Email.CONTENT_ITEM_TYPE + "'");
        } else if (path.startsWith("/contacts/lookup/")) {
            query.appendWhere("mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' AND lookup = ");
            // For /contacts/lookup/first-last the path segments are contacts, lookup and
            // first-last, so index 2 is the key; the builder quotes and escapes it.
            query.appendWhereEscapeString(uri.getPathSegments().get(2));
        }
        // A path matching none of the branches, e.g. /data, gets no filter and returns every row;
        // any selection from the caller is ANDed with the filter.
        return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI; insert, delete and update below change nothing and
        // report that nothing was done.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
