/*
 * Names the content URIs of the reminders provider and the column order that reminder rows are
 * read in, so the provider, the sync service and the list agree on one layout.
 */
package com.miritec.android.reminders;

import android.net.Uri;

/**
 * The reminders kept on the phone (RemindersProvider): the users' accounts and the reminders of
 * their circles. dirty marks a reminder changed on the phone and not yet on the server, deleted
 * one to remove there; serverId is null until the server has it.
 */
public final class ReminderContract {
    public static final String AUTHORITY = "com.belroria.android.c.reminders";
    private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    /** The columns ReminderData(Cursor) reads, in its order. */
    public static final String[] REMINDER_PROJECTION = {"_id", "serverId", "circleId", "creatorId", "title",
            "createdDateTime", "startDateTime", "repeatOption", "locationData", "timeZoneId", "usersToRemind",
            "lastCompletedDateTime", "lastCompletedUserId"};

    private ReminderContract() {
    }

    /** _id, userId. */
    public static final class UsersTable {
        /**
         * Each signed-in user gets a row here, and reminder rows point to that row's _id through
         * accountId.
         */
        public static final Uri CONTENT_URI = BASE.buildUpon().appendPath("users").build();

        private UsersTable() {
        }
    }

    /** REMINDER_PROJECTION and accountId, dirty, deleted. */
    public static final class RemindersTable {
        /**
         * A single row's URI is this URI with the row's _id appended, as SyncService builds with
         * ContentUris.withAppendedId.
         */
        public static final Uri CONTENT_URI = BASE.buildUpon().appendPath("reminders").build();

        private RemindersTable() {
        }
    }
}
