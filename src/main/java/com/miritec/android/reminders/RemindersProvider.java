/*
 * Gives the reminders provider its database file and the two tables it creates, with the columns
 * ReminderContract names.
 */
package com.miritec.android.reminders;

import com.miritec.android.shared.providers.TableProvider;

/**
 * The reminders database of ReminderContract.
 */
public class RemindersProvider extends TableProvider {
    @Override
    protected String databaseName() {
        return "reminders.db";
    }

    @Override
    protected String[] createStatements() {
        // userId is UNIQUE, so a user has at most one account row. dirty and deleted default to 0,
        // so rows that the sync inserts from the server count as synced.
        return new String[]{
                "CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT UNIQUE)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, circleId TEXT,"
                        + " creatorId TEXT, title TEXT, createdDateTime INTEGER, startDateTime INTEGER,"
                        + " repeatOption INTEGER DEFAULT 0, locationData TEXT, timeZoneId TEXT, usersToRemind TEXT,"
                        + " lastCompletedDateTime INTEGER, lastCompletedUserId TEXT, accountId INTEGER,"
                        + " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)"};
    }
}
