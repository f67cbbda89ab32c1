/*
 * Persists emergency contacts in an SQLite database with two tables: accounts, one row per user
 * id, and contacts, keyed by local row id. Callers get or create the account id and add contacts,
 * then address rows by _id to update or delete them. The sync state lives in the dirty, deleted
 * and synced columns. There is one instance per process, opened on the application context, and
 * every read goes through query so all cursors share the COLUMNS order.
 */
package com.miritec.android.emergency_contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Local SQLite store of the circles' emergency contacts, per account (signed-in user). A row is
 * dirty until the platform's copy is read back, deleted rows wait for their delete to be sent, and
 * synced holds the time of the sync that last saw the row on the platform.
 */
public class EmergencyContactsStore {
    // Column order of the cursors handed out: 0 _id, 1 server_id, 2 account_id, 3 circle_id, ...
    static final int COL_SERVER_ID = 1;
    /**
     * Each COL_ value is a position in COLUMNS; reordering COLUMNS without changing these breaks
     * EmergencyContactData(Cursor).
     */
    static final int COL_FIRST_NAME = 4;
    static final int COL_LAST_NAME = 5;
    static final int COL_PHONE_NUMBERS = 6;
    static final int COL_EMAILS = 7;
    static final int COL_AVATAR_URL = 8;
    static final int COL_LOOKUP_KEY = 9;
    static final int COL_URL_KEY = 10;
    private static final String[] COLUMNS = {"_id", "server_id", "account_id", "circle_id", "first_name",
            "last_name", "phone_numbers", "emails", "avatar_url", "lookup_key", "url_key", "dirty", "deleted", "synced"};

    /**
     * Set only by getInstance, which is synchronized so two threads cannot create two helpers over
     * one file.
     */
    private static EmergencyContactsStore instance;
    private final SQLiteOpenHelper helper;

    private EmergencyContactsStore(Context context) {
        // At version 1, onCreate makes both tables on the first open of the file.
        helper = new SQLiteOpenHelper(context, "emergency_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT,"
                        + " account_id INTEGER, circle_id TEXT, first_name TEXT, last_name TEXT, phone_numbers TEXT,"
                        + " emails TEXT, avatar_url TEXT, lookup_key TEXT, url_key TEXT, dirty INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized EmergencyContactsStore getInstance(Context context) {
        if (instance == null) {
            // The application context keeps this process-wide singleton from holding on to an
            // activity.
            instance = new EmergencyContactsStore(context.getApplicationContext());
        }
        return instance;
    }

    /** The local account row of the user, made on first use; negative when it cannot be written. */
    public long getAccountId(String userId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // user_id is UNIQUE, so at most one row matches.
        Cursor c = db.query("accounts", new String[]{"_id"}, "user_id = ?", new String[]{userId}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            // The cursor is closed before the insert, so it cannot leak, including on the early
            // return.
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        // db.insert returns -1 on failure, such as a constraint error, and that is the negative
        // result.
        return db.insert("accounts", null, values);
    }

    /** Inserts the contacts in one transaction, never synced; returns the number of rows added. */
    public int addContacts(long accountId, String circleId, List<EmergencyContactData> contacts, boolean dirty) {
        int added = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction makes the inserts a single write: a throw skips
        // setTransactionSuccessful, and endTransaction then rolls all of them back.
        db.beginTransaction();
        try {
            for (EmergencyContactData contact : contacts) {
                // A synced value of 0 means no sync has seen the row yet. A failed insert (-1) is
                // not counted, so three contacts with one failure give 2.
                if (insertContact(accountId, circleId, contact, 0, dirty) >= 0) {
                    added++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    /** Returns the new row id, or -1. */
    public long insertContact(long accountId, String circleId, EmergencyContactData contact, long syncedTime, boolean dirty) {
        ContentValues values = toValues(circleId, contact, syncedTime);
        values.put("account_id", accountId);
        // lookup_key is written only on insert, so updateContact leaves the stored key, account
        // and deleted flag as they were.
        values.put("lookup_key", contact.getLookupKey());
        values.put("dirty", dirty ? 1 : 0);
        return helper.getWritableDatabase().insert("contacts", null, values);
    }

    /** Overwrites the row with the platform's copy of the contact; the row is no longer dirty. */
    public int updateContact(String circleId, long rowId, EmergencyContactData contact, long syncedTime) {
        ContentValues values = toValues(circleId, contact, syncedTime);
        // This clears dirty but keeps deleted, so a row marked deleted still appears in
        // getDeletedContacts.
        values.put("dirty", 0);
        return update(rowId, values);
    }

    private static ContentValues toValues(String circleId, EmergencyContactData contact, long syncedTime) {
        ContentValues values = new ContentValues();
        values.put("server_id", contact.getServerId());
        values.put("circle_id", circleId);
        values.put("first_name", contact.getFirstName());
        values.put("last_name", contact.getLastName());
        // Arrays are stored as their JSON text; a null array stays SQL NULL, which toArray reads
        // back as empty.
        values.put("phone_numbers", contact.getPhoneNumbers() == null ? null : contact.getPhoneNumbers().toString());
        values.put("emails", contact.getEmails() == null ? null : contact.getEmails().toString());
        values.put("avatar_url", contact.getAvatarUrl());
        values.put("url_key", contact.getUrlKey());
        values.put("synced", syncedTime);
        return values;
    }

    public int setServerId(long rowId, String serverId) {
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        return update(rowId, values);
    }

    public int updateAvatarUrl(long rowId, String avatarUrl) {
        ContentValues values = new ContentValues();
        values.put("avatar_url", avatarUrl);
        return update(rowId, values);
    }

    private int update(long rowId, ContentValues values) {
        // Returns the number of rows changed: 1 when rowId exists, 0 otherwise.
        return helper.getWritableDatabase().update("contacts", values, "_id = ?", new String[]{String.valueOf(rowId)});
    }

    /** Contacts with local changes not yet sent to the platform. */
    public Cursor getDirtyContacts() {
        return query("dirty = 1 AND deleted = 0", null);
    }

    /** Contacts removed locally whose delete is not yet sent to the platform. */
    public Cursor getDeletedContacts() {
        // Matches every deleted row, whatever its dirty flag.
        return query("deleted = 1", null);
    }

    public Cursor findByServerId(String serverId) {
        return query("server_id = ?", new String[]{serverId});
    }

    private Cursor query(String selection, String[] args) {
        // Always selects COLUMNS, so cursor positions match the COL_ constants; the caller must
        // close the cursor.
        return helper.getReadableDatabase().query("contacts", COLUMNS, selection, args, null, null, null);
    }

    public int deleteContact(long rowId) {
        return helper.getWritableDatabase().delete("contacts", "_id = ?", new String[]{String.valueOf(rowId)});
    }

    /** Removes the circle's contacts that no sync since the given time has seen. */
    public int deleteNotSyncedSince(String circleId, long time) {
        // synced is compared as a number. With time 1000, rows synced at 999 or at 0 are removed,
        // while rows synced at 1000 stay. Every account's rows in the circle are considered.
        return helper.getWritableDatabase().delete("contacts", "circle_id = ? AND synced < ?",
                new String[]{circleId, String.valueOf(time)});
    }

    public int getActiveContactCount(long accountId, String circleId) {
        // queryNumEntries returns a long, which is narrowed to int; rows marked deleted are not
        // counted.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "contacts",
                "account_id = ? AND circle_id = ? AND deleted = 0",
                new String[]{String.valueOf(accountId), circleId});
    }

    public void close() {
        helper.close();
    }
}
