/*
 * Keeps a single SQLite helper with two tables, threads and messages, and its data methods
 * synchronize on the instance. Saving a thread stores its participants as comma-joined id:name
 * pairs and copies the last message's fields into the thread row. Saving a message matches on
 * server id or client id, so a message sent from here is updated when the server returns it. Read
 * state is kept both per message and as last_message_read on the thread: the mark and dismiss
 * methods set both, and getUnreadCount counts the thread flag.
 */
package com.miritec.android.messaging.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.miritec.android.core.models.MessageReadReceipt;
import com.miritec.android.core.models.gson.Message;
import com.miritec.android.core.models.gson.MessageThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The messaging database: threads (with their last message) and their messages, in the columns
 * that Message and MessageThread read from a cursor. Timestamps are seconds since the epoch.
 */
public class MessageStore extends SQLiteOpenHelper {
    private static final String THREADS = "threads";
    private static final String MESSAGES = "messages";
    /**
     * Shared by every caller; built once from the application context, so no activity is held.
     */
    private static MessageStore instance;

    /** Circle id per thread id, filled as threads are saved and looked up. */

    public static synchronized MessageStore getInstance(Context context) {
        // getInstance is synchronized, so two threads cannot build two helpers on the same file.
        if (instance == null) {
            instance = new MessageStore(context.getApplicationContext());
        }
        return instance;
    }

    private MessageStore(Context context) {
        super(context, "messaging.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The thread row repeats its last message's fields, so listing threads needs no join;
        // no_older_messages starts at 0.
        db.execSQL("CREATE TABLE threads (_id TEXT PRIMARY KEY, circle_id TEXT, concatenated_participants TEXT,"
                + " last_message_id TEXT, last_message_sender_id TEXT, last_message_sender_name TEXT,"
                + " last_message_content TEXT, last_message_sent_at INTEGER, last_message_failed_to_send INTEGER,"
                + " last_message_read INTEGER, synced_at INTEGER, no_older_messages INTEGER DEFAULT 0)");
        // Booleans are stored as 0/1 integers; seen_by_concatenated_participants is a comma-joined
        // list of user ids.
        db.execSQL("CREATE TABLE messages (_id TEXT PRIMARY KEY, client_id TEXT, thread_id TEXT, sender_id TEXT,"
                + " sender_name TEXT, type TEXT, content TEXT, created_at INTEGER, failed_to_send INTEGER, sent INTEGER,"
                + " read INTEGER, deleted INTEGER, first INTEGER, show_map INTEGER, intentions TEXT, has_location INTEGER,"
                + " location_latitude REAL, location_longitude REAL, location_name TEXT, location_timestamp INTEGER,"
                + " location_accuracy REAL, location_address1 TEXT, location_address2 TEXT, activity_action TEXT,"
                + " activity_direct_object TEXT, activity_receivers TEXT, reaction INTEGER, property_type TEXT,"
                + " photo_key TEXT, photo_width INTEGER, photo_height INTEGER,"
                + " seen_by_concatenated_participants TEXT, seen_by_timestamp INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts or updates the thread; true when it is new or its participants or last message
     * changed. A thread without a message keeps the stored last message.
     */
    public synchronized boolean saveThread(MessageThread thread) {
        // Only the columns put here are written and compared, so a thread without names or without
        // a message keeps those stored columns.
        ContentValues values = new ContentValues();
        values.put("_id", thread.id);
        values.put("circle_id", thread.circleId);
        if (thread.names != null) {
            StringBuilder participants = new StringBuilder();
            for (Map.Entry<String, MessageThread.Participant> entry : thread.names.entrySet()) {
                // A null participant gives an empty name.
                String name = entry.getValue() != null ? entry.getValue().name : "";
                if (name != null) {
                    // Commas become spaces so the list can later be split on commas, e.g. {a:
                    // "Ann", b: "Bo, Jr"} is stored as "a:Ann,b:Bo  Jr".
                    name = name.replace(',', ' ');
                }
                participants.append(participants.length() > 0 ? "," : "").append(entry.getKey()).append(':').append(name);
            }
            values.put("concatenated_participants", participants.toString());
        }
        Message m = thread.message;
        if (m != null) {
            values.put("last_message_id", m.id);
            values.put("last_message_sender_id", m.senderId);
            values.put("last_message_sender_name", m.senderName);
            values.put("last_message_content", m.text);
            values.put("last_message_sent_at", m.timestamp);
            // Flags are written as 1 or 0, so as strings they compare equal to the stored "1" or
            // "0".
            values.put("last_message_failed_to_send", m.failedToSend ? 1 : 0);
            values.put("last_message_read", m.read ? 1 : 0);
        }
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.query(THREADS, null, "_id = ?", new String[]{thread.id}, null, null, null)) {
            // An unknown id is inserted and counts as a change.
            if (!c.moveToFirst()) {
                db.insert(THREADS, null, values);
                return true;
            }
            for (String key : values.keySet()) {
                // Each value is compared as a string with its column; the first difference
                // rewrites the row with all given values, and the rest go unchecked.
                if (!TextUtils.equals(values.getAsString(key), c.getString(c.getColumnIndex(key)))) {
                    db.update(THREADS, values, "_id = ?", new String[]{thread.id});
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stores a message, matched to a stored one by id or client id (a sent message comes back from
     * the server under its own id); true when it is new or its id, text, sent state or photo
     * changed. A message read here stays read.
     */
    public synchronized boolean saveMessage(Message m) {
        SQLiteDatabase db = getWritableDatabase();
        // A message without a client id uses its id, so the OR below still matches it by id.
        String clientId = m.clientId != null ? m.clientId : m.id;
        // Matching on client_id finds the row of a message sent from here after the server has
        // given it its own id.
        try (Cursor c = db.query(MESSAGES, null, "_id = ? OR client_id = ?", new String[]{m.id, clientId}, null, null, null)) {
            if (!c.moveToFirst()) {
                db.insert(MESSAGES, null, rowValues(m));
                return true;
            }
            Message stored = new Message(c);
            String storedUrl = stored.photo != null ? stored.photo.url : null;
            String url = m.photo != null ? m.photo.url : null;
            // Same id, sent state, text and photo url mean nothing to save; other fields, such as
            // the read flag, are not compared.
            if (TextUtils.equals(stored.id, m.id) && stored.sent == m.sent && TextUtils.equals(stored.text, m.text)
                    && TextUtils.equals(storedUrl, url)) {
                return false;
            }
            ContentValues values = rowValues(m);
            // A read flag already set here is kept even when the incoming message is unread.
            if (stored.read) {
                values.put("read", true);
            }
            // Updates the matched row by its stored id, which may be the client-side one.
            db.update(MESSAGES, values, "_id = ?", new String[]{stored.id});
            return true;
        }
    }

    /** Stores the message as a new row, replacing one with the same id. */
    public synchronized void insertMessage(Message m) {
        // On a key clash SQLite deletes the old row and inserts this one, so columns not in
        // rowValues fall back to their defaults.
        getWritableDatabase().insertWithOnConflict(MESSAGES, null, rowValues(m), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes the message's changing state (flags, time, location, photo) to its row. */
    public synchronized void updateMessage(Message m) {
        // Photo columns are written only when there is a photo, so an existing photo is never
        // cleared here.
        ContentValues values = m.toUpdateContentValues();
        if (m.photo != null) {
            values.putAll(m.toPhotoContentValues());
        }
        getWritableDatabase().update(MESSAGES, values, "_id = ?", new String[]{m.id});
    }

    private static ContentValues rowValues(Message m) {
        ContentValues values = m.toInsertContentValues();
        values.put("sender_name", m.senderName);
        if (m.photo != null) {
            values.putAll(m.toPhotoContentValues());
        } else {
            // Without a photo the key is set to null, so saving over a row drops an old photo key.
            values.putNull("photo_key");
        }
        return values;
    }

    public synchronized void deleteMessage(String messageId) {
        getWritableDatabase().delete(MESSAGES, "_id = ?", new String[]{messageId});
    }

    public synchronized void deleteThread(String threadId) {
        SQLiteDatabase db = getWritableDatabase();
        // Messages are removed first, then the thread row.
        db.delete(MESSAGES, "thread_id = ?", new String[]{threadId});
        db.delete(THREADS, "_id = ?", new String[]{threadId});
    }

    public synchronized void saveReaction(String messageId, int reaction) {
        ContentValues values = new ContentValues();
        values.put("reaction", reaction);
        getWritableDatabase().update(MESSAGES, values, "_id = ?", new String[]{messageId});
    }

    public synchronized void markThreadRead(String threadId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Every message of the thread is marked read, then the thread's last-message flag that
        // getUnreadCount counts.
        db.update(MESSAGES, read, "thread_id = ?", new String[]{threadId});
        ContentValues lastRead = new ContentValues();
        lastRead.put("last_message_read", 1);
        db.update(THREADS, lastRead, "_id = ?", new String[]{threadId});
    }

    /** Marks every message of the circle's threads read, as when its thread list is shown. */
    public synchronized void markThreadsRead(String circleId) {
        try (Cursor c = getReadableDatabase().query(THREADS, new String[]{"_id"}, "circle_id = ?",
                new String[]{circleId}, null, null, null)) {
            while (c.moveToNext()) {
                // markThreadRead locks the same instance again, which Java allows, while the
                // cursor is still open.
                markThreadRead(c.getString(0));
            }
        }
    }

    /** Marks the message read, so that its notification is not shown again. */
    public synchronized void dismissMessage(String messageId) {
        ContentValues read = new ContentValues();
        read.put("read", 1);
        SQLiteDatabase db = getWritableDatabase();
        db.update(MESSAGES, read, "_id = ?", new String[]{messageId});
        ContentValues lastRead = new ContentValues();
        lastRead.put("last_message_read", 1);
        // Matches only the thread whose last message this is; for an older message no thread row
        // changes.
        db.update(THREADS, lastRead, "last_message_id = ?", new String[]{messageId});
    }

    public synchronized void dismissMessages(List<String> messageIds) {
        for (String messageId : messageIds) {
            dismissMessage(messageId);
        }
    }

    /** The circle's threads, the one with the newest message first, as MessageThread(Cursor) reads them. */
    public synchronized Cursor getThreads(String circleId) {
        // The caller owns the cursor and must close it.
        return getReadableDatabase().query(THREADS, null, "circle_id = ?", new String[]{circleId}, null, null,
                "last_message_sent_at DESC");
    }

    /** Marks that the server has no messages older than the stored ones. */
    public synchronized void markNoOlderMessages(String threadId) {
        ContentValues values = new ContentValues();
        values.put("no_older_messages", 1);
        getWritableDatabase().update(THREADS, values, "_id = ?", new String[]{threadId});
    }

    /** Records the time up to which the thread's messages were fetched. */
    public synchronized void updateThreadTimestamp(String threadId, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("synced_at", timestamp);
        getWritableDatabase().update(THREADS, values, "_id = ?", new String[]{threadId});
    }

    /** Adds the reader to the message's seen-by list; a message not stored here is skipped. */
    public synchronized void saveReadReceipt(MessageReadReceipt receipt) {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.query(MESSAGES, new String[]{"seen_by_concatenated_participants", "seen_by_timestamp"},
                "_id = ?", new String[]{receipt.messageId}, null, null, null)) {
            if (!c.moveToFirst()) {
                return;
            }
            // Each reader is listed once and the time is the later one, e.g. "u1,u2" at 40 plus a
            // receipt from u2 at 50 gives "u1,u2" at 50.
            String seenBy = c.getString(0);
            ArrayList<String> readers = new ArrayList<>();
            if (!TextUtils.isEmpty(seenBy)) {
                readers.addAll(Arrays.asList(seenBy.split(",")));
            }
            if (!readers.contains(receipt.userId)) {
                readers.add(receipt.userId);
            }
            ContentValues values = new ContentValues();
            values.put("seen_by_concatenated_participants", TextUtils.join(",", readers));
            values.put("seen_by_timestamp", Math.max(c.getLong(1), receipt.timestamp));
            db.update(MESSAGES, values, "_id = ?", new String[]{receipt.messageId});
        }
    }

    /** The newest message time of the thread, 0 when none is stored. */
    public synchronized long getLatestTimestamp(String threadId) {
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT MAX(created_at) FROM messages WHERE thread_id = ?", new String[]{threadId});
    }

    /** The newest read receipt time of the thread's messages, 0 when none. */
    public synchronized long getLatestReadReceiptTimestamp(String threadId) {
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT MAX(seen_by_timestamp) FROM messages WHERE thread_id = ?", new String[]{threadId});
    }

    /** The circle of a stored thread, or null. */
    /** The messages of the thread that are not deleted, oldest first. */
    public synchronized ArrayList<Message> getMessages(String threadId) {
        ArrayList<Message> messages = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(MESSAGES, null, "thread_id = ? AND deleted = 0",
                new String[]{threadId}, null, null, "created_at")) {
            while (c.moveToNext()) {
                messages.add(new Message(c));
            }
        }
        return messages;
    }

    /** How many threads of the circle end with a message not read yet. */
    public synchronized int getUnreadCount(String circleId) {
        // Counts threads, not messages: one thread with five unread messages counts once.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), THREADS, "circle_id = ? AND last_message_read = 0",
                new String[]{circleId});
    }

    public synchronized String getCircleId(String threadId) {
        // A null id returns null without a query.
        if (threadId == null) {
            return null;
        }
        try (Cursor c = getReadableDatabase().query(THREADS, new String[]{"circle_id"}, "_id = ?",
                new String[]{threadId}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The stored thread of the circle with exactly these participants. With none, null: the
     * server creates the thread when its first message is sent without a thread id.
     */
    public synchronized String findOrCreateThread(String circleId, HashMap<String, MessageThread.Participant> names) {
        // Each stored list is reduced to its ids, so names and order do not matter: "b:Bo,a:Ann"
        // matches the keys {a, b}.
        try (Cursor c = getReadableDatabase().query(THREADS, new String[]{"_id", "concatenated_participants"},
                "circle_id = ?", new String[]{circleId}, null, null, null)) {
            while (c.moveToNext()) {
                HashSet<String> ids = new HashSet<>();
                if (!TextUtils.isEmpty(c.getString(1))) {
                    for (String participant : c.getString(1).split(",")) {
                        // Taking the part before the first colon keeps only the id of each pair.
                        ids.add(participant.split(":")[0]);
                    }
                }
                // The first matching thread is returned; a thread with no stored participants
                // matches only an empty map.
                if (ids.equals(names.keySet())) {
                    return c.getString(0);
                }
            }
        }
        return null;
    }

    /** The store keeps no cache of its own: MessagingService caches the circle ids it reads. */
    public void clearCache() {
    }

    public synchronized void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // Both tables are emptied, but the database file and its schema remain.
        db.delete(MESSAGES, null, null);
        db.delete(THREADS, null, null);
    }
}
