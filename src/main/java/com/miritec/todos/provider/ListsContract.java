/*
 * Names the content URIs of the to-do lists provider, all built under one content authority. The
 * accounts live at the root path, and the Lists and Items holders each carry the URI of their own
 * table.
 */
package com.miritec.todos.provider;

import android.net.Uri;

/**
 * The to-do lists kept on the phone (ListsProvider): the accounts (one per user), their lists and
 * the lists' items. A list or item not yet on the server has no serverId; dirty marks local
 * changes the server has not taken yet, deleted a list or item to remove there.
 */
public final class ListsContract {
    public static final String AUTHORITY = "com.belroria.android.c.todos";
    /**
     * Every CONTENT_URI here is a path appended to this base, so changing AUTHORITY moves all
     * three.
     */
    private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    /** The accounts: _id, userId. */
    public static final Uri CONTENT_URI = BASE.buildUpon().appendPath("accounts").build();

    private ListsContract() {
    }

    /** _id, accountId, serverId, title, userId, created, updated, dirty, deleted. */
    public static final class Lists {
        public static final Uri CONTENT_URI = BASE.buildUpon().appendPath("lists").build();

        private Lists() {
        }
    }

    /** _id, listId (row), serverId, title, completed, completedBy, created, updated, dirty, deleted. */
    public static final class Items {
        public static final Uri CONTENT_URI = BASE.buildUpon().appendPath("items").build();

        private Items() {
        }
    }
}
