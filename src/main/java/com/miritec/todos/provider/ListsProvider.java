/*
 * Supplies TableProvider with the database file name and the statements that create the accounts,
 * lists and items tables that ListsContract describes.
 */
package com.miritec.todos.provider;

import com.miritec.android.shared.providers.TableProvider;

/**
 * The to-do lists database of ListsContract.
 */
public class ListsProvider extends TableProvider {
    @Override
    protected String databaseName() {
        return "todos.db";
    }

    @Override
    protected String[] createStatements() {
        // Lists point to their account by accountId and items to their list row by listId, but
        // neither is a declared foreign key. userId is UNIQUE only in accounts, which allows one
        // account row per user.
        return new String[]{
                "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT UNIQUE)",
                "CREATE TABLE lists (_id INTEGER PRIMARY KEY AUTOINCREMENT, accountId INTEGER, serverId TEXT,"
                        + " title TEXT, userId TEXT, created INTEGER, updated INTEGER, dirty INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)",
                "CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, listId INTEGER, serverId TEXT,"
                        + " title TEXT, completed INTEGER DEFAULT 0, completedBy TEXT, created INTEGER, updated INTEGER,"
                        + " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)"};
    }
}
