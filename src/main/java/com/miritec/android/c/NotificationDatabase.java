/*
 * A process-wide SQLiteOpenHelper singleton around one notifications table, keyed by a unique
 * notification id. Inserts skip ids already stored, dismissal only sets a flag that reads filter
 * out, and clearing deletes a circle's rows outright. All database methods synchronize on the
 * single instance, and close() does nothing, so the connection stays open.
 */
package com.miritec.android.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miritec.android.models.gson.Notification;

import java.util.List;

/**
 * The notification center's notifications, per circle, newest first; a dismissed one is kept so
 * that it does not come back with the next fetch.
 */
public class NotificationDatabase extends SQLiteOpenHelper {
    private static NotificationDatabase instance;

    /**
     * synchronized, so two threads cannot create two helpers; only the application context is
     * kept.
     */
    public static synchronized NotificationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private NotificationDatabase(Context context) {
        super(context, "notifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE id is what lets addNotifications ignore repeats, and dismissed defaults to 0
        // so new rows are visible.
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, circleId TEXT,"
                + " type TEXT, groupId TEXT, memberId TEXT, message TEXT, created INTEGER, dismissed INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        // Opening for writing creates the file and the table on first use.
        getWritableDatabase();
    }

    /** The database stays open for the app's other users of it. */
    @Override
    public synchronized void close() {
    }

    public synchronized Cursor getNotifications(String circleId) {
        // Dismissed rows are excluded, and the largest created value comes first.
        return getReadableDatabase().query("notifications", null, "circleId = ? AND dismissed = 0", new String[]{circleId},
                null, null, "created DESC");
    }

    /**
     * The circle's notifications with those newer than that time (seconds) first: the rows shown
     * stay below, so that the new ones can be inserted above them. Newest first already orders
     * them so.
     */
    public synchronized Cursor getNotificationsAfter(String circleId, long created) {
        // The time argument is not used in the query; the whole visible list is returned.
        return getNotifications(circleId);
    }

    /** Adds the notifications not stored yet; answers how many were new. */
    public synchronized int addNotifications(List<Notification> notifications) {
        int added = 0;
        for (Notification notification : notifications) {
            ContentValues values = new ContentValues();
            values.put("id", notification.id);
            values.put("circleId", notification.circleId);
            values.put("type", notification.type);
            values.put("groupId", notification.groupId);
            values.put("memberId", notification.memberId);
            values.put("message", notification.message);
            values.put("created", notification.created);
            // CONFLICT_IGNORE returns -1 for an id that is already stored, so only new rows count;
            // for example, 5 notifications with 2 already stored answers 3.
            added += getWritableDatabase().insertWithOnConflict("notifications", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE) >= 0 ? 1 : 0;
        }
        return added;
    }

    public synchronized void dismissNotification(String notificationId) {
        ContentValues values = new ContentValues();
        values.put("dismissed", 1);
        // The row stays in the table, so a later addNotifications with the same id is ignored and
        // the notification does not reappear.
        getWritableDatabase().update("notifications", values, "id = ?", new String[]{notificationId});
    }

    public synchronized void clearNotifications(String circleId) {
        // Dismissed rows are deleted too, so a cleared circle's dismissed notifications can come
        // back with a later fetch.
        getWritableDatabase().delete("notifications", "circleId = ?", new String[]{circleId});
    }
}
