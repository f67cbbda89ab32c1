/*
 * Runs on the IntentService worker thread, one intent at a time, and never reads the intent's
 * contents. onHandleIntent resolves the user's account row, then runs three steps in fixed order:
 * lists up, items up, server state down. Rows carry dirty and deleted flags and a nullable
 * serverId. Sending clears dirty and fills serverId, and the download leaves dirty rows alone so
 * unsent edits survive it.
 */
package com.miritec.todos;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.models.gson.ToDoItem;
import com.miritec.android.models.gson.ToDoList;
import com.miritec.android.models.gson.ToDoListRelationship;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Logger;
import com.miritec.todos.provider.ListsContract;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Syncs the signed-in user's to-do lists: first sends the lists and items changed on the phone
 * (new lists are shared with the active circle), then takes the server's lists and items as they
 * are. A failed call ends the sync; what was not sent stays marked for the next one.
 */
public class SyncService extends IntentService {
    private static final String TAG = "TodoSyncService";

    public SyncService() {
        super("TodoSyncService");
    }

    /** The account row of the user, made when missing; -1 when none can be made. */
    public static long getAccountId(Context context, String userId) {
        ContentResolver resolver = context.getContentResolver();
        // A null cursor is allowed: try-with-resources skips closing a null resource, and the
        // check treats it as no row.
        try (Cursor cursor = resolver.query(ListsContract.CONTENT_URI, new String[]{"_id"}, "userId=?", new String[]{userId}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        Uri row = resolver.insert(ListsContract.CONTENT_URI, values);
        // The new row's id comes from the returned Uri; a null Uri means the insert failed.
        return row == null ? -1 : ContentUris.parseId(row);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String userId = SessionManager.getInstance(this).getUserId();
        // Without a signed-in user there is no account to sync, so nothing is read or written.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        long accountId = getAccountId(this, userId);
        try {
            // Lists go before items because an item is sent only once its list has a serverId.
            // Both go before the download, so local edits and deletions reach the server first.
            sendLists(accountId, userId);
            sendItems();
            takeServerLists(accountId);
        } catch (ApiException e) {
            // Rows handled before the failure are already written locally; nothing is rolled back.
            Logger.warn(TAG, "sync stopped: " + e.getMessage());
        }
    }

    private void sendLists(long accountId, String userId) throws ApiException {
        ContentResolver resolver = getContentResolver();
        // Only rows of this account with unsent changes or a pending delete are read; the columns
        // are indexed 0 to 5 in projection order.
        try (Cursor c = resolver.query(ListsContract.Lists.CONTENT_URI, new String[]{"_id", "serverId", "title", "created",
                "updated", "deleted"}, "accountId=? AND (dirty=1 OR deleted=1)", new String[]{"" + accountId}, null)) {
            while (c != null && c.moveToNext()) {
                Uri row = ContentUris.withAppendedId(ListsContract.Lists.CONTENT_URI, c.getLong(0));
                String serverId = c.getString(1);
                // For a delete, the server copy is removed only if the list ever got a serverId.
                // Then its item rows go, then the list row itself.
                if (c.getInt(5) == 1) {
                    if (serverId != null) {
                        new ToDoList(serverId).delete(this);
                    }
                    resolver.delete(ListsContract.Items.CONTENT_URI, "listId=?", new String[]{"" + c.getLong(0)});
                    resolver.delete(row, null, null);
                    continue;
                }
                ToDoList list = new ToDoList(c.getString(2), userId, c.getLong(3), c.getLong(4));
                list.setId(serverId);
                String circleId = CircleManager.getInstance(this).getActiveCircleId();
                // Only a list the server has not seen, one with no serverId, is shared with the
                // active circle. A list already sent is saved without a relationship, and with no
                // active circle a new list goes out unshared.
                if (serverId == null && circleId != null) {
                    list.addRelationship(new ToDoListRelationship(circleId));
                }
                // If save throws, this row keeps dirty=1 and is sent again next sync. Otherwise
                // the returned server id is stored and dirty is cleared.
                ToDoList saved = list.save(this);
                ContentValues values = new ContentValues();
                values.put("serverId", saved.getId());
                values.put("dirty", 0);
                resolver.update(row, values, null, null);
            }
        }
    }

    private void sendItems() throws ApiException {
        ContentResolver resolver = getContentResolver();
        // Items are read across all lists, with no account filter; the columns 0 to 8 follow the
        // projection.
        try (Cursor c = resolver.query(ListsContract.Items.CONTENT_URI, new String[]{"_id", "listId", "serverId", "title",
                "completed", "completedBy", "created", "updated", "deleted"}, "dirty=1 OR deleted=1", null, null)) {
            while (c != null && c.moveToNext()) {
                Uri row = ContentUris.withAppendedId(ListsContract.Items.CONTENT_URI, c.getLong(0));
                String serverId = c.getString(2);
                // Deleted items go the same way as lists: a server delete only when a serverId
                // exists, then the local row.
                if (c.getInt(8) == 1) {
                    if (serverId != null) {
                        new ToDoItem(serverId).delete(this);
                    }
                    resolver.delete(row, null, null);
                    continue;
                }
                String listServerId = listServerId(c.getLong(1));
                // An item whose list has no serverId yet, or whose list row is gone, is skipped
                // and stays dirty for a later run.
                if (listServerId == null) {
                    continue;
                }
                ToDoItem item = new ToDoItem(c.getString(3), c.getLong(6), c.getLong(7));
                item.setId(serverId);
                // Completion time is the updated column when the item is completed, else 0. For
                // example, completed=1 and updated=500 gives setCompleted(true, completedBy, 500).
                item.setCompleted(c.getInt(4) == 1, c.getString(5), c.getInt(4) == 1 ? c.getLong(7) : 0);
                ToDoItem saved = item.save(this, listServerId);
                ContentValues values = new ContentValues();
                values.put("serverId", saved.getId());
                values.put("dirty", 0);
                resolver.update(row, values, null, null);
            }
        }
    }

    private String listServerId(long listRowId) {
        try (Cursor c = getContentResolver().query(ContentUris.withAppendedId(ListsContract.Lists.CONTENT_URI, listRowId),
                new String[]{"serverId"}, null, null, null)) {
            // Null when the row doesn't exist or the list was never sent.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Stores the server's lists and their items; lists and items the server no longer has go. */
    private void takeServerLists(long accountId) throws ApiException {
        ContentResolver resolver = getContentResolver();
        Set<String> listIds = new HashSet<>();
        for (ToDoList list : ToDoList.getLists(this, -1)) {
            listIds.add(list.getId());
            ContentValues values = new ContentValues();
            values.put("accountId", accountId);
            values.put("serverId", list.getId());
            values.put("title", list.getTitle());
            values.put("userId", list.getUserId());
            values.put("created", list.getCreated());
            values.put("updated", list.getUpdated());
            // The list row is matched on account and serverId. accountId is a long concatenated
            // into the SQL, while serverId goes in as a selection argument.
            long rowId = upsert(ListsContract.Lists.CONTENT_URI, "accountId=" + accountId + " AND serverId=?", list.getId(), values);
            Set<String> itemIds = new HashSet<>();
            List<ToDoItem> items = list.getItems();
            // A null item list counts as empty, so removeMissing below then clears every synced,
            // clean item of that list.
            for (int i = 0; items != null && i < items.size(); i++) {
                ToDoItem item = items.get(i);
                itemIds.add(item.getId());
                ContentValues itemValues = new ContentValues();
                itemValues.put("listId", rowId);
                itemValues.put("serverId", item.getId());
                itemValues.put("title", item.getTitle());
                itemValues.put("completed", item.isCompleted() ? 1 : 0);
                itemValues.put("completedBy", item.getCompletedBy());
                itemValues.put("created", item.getCreated());
                itemValues.put("updated", item.getUpdated());
                upsert(ListsContract.Items.CONTENT_URI, "listId=" + rowId + " AND serverId=?", item.getId(), itemValues);
            }
            // Runs per list after its items are merged. For example, clean local items with
            // serverIds a, b and c, and a server list holding a and b, leave c deleted.
            removeMissing(ListsContract.Items.CONTENT_URI, "listId=" + rowId, itemIds);
        }
        // Lists are handled last, after every server list was upserted, so listIds is complete by
        // then.
        removeMissing(ListsContract.Lists.CONTENT_URI, "accountId=" + accountId, listIds);
    }

    /** Updates the row of that server id, unless it has changes not sent yet, or inserts it; answers its row id. */
    private long upsert(Uri table, String where, String serverId, ContentValues values) {
        ContentResolver resolver = getContentResolver();
        try (Cursor c = resolver.query(table, new String[]{"_id", "dirty"}, where, new String[]{serverId}, null)) {
            if (c != null && c.moveToFirst()) {
                // A dirty row keeps its local values. Its row id is still returned, so the caller
                // can attach the server's items to it.
                if (c.getInt(1) == 0) {
                    resolver.update(ContentUris.withAppendedId(table, c.getLong(0)), values, null, null);
                }
                return c.getLong(0);
            }
        }
        return ContentUris.parseId(resolver.insert(table, values));
    }

    /** Removes the synced rows whose server id is not among these. */
    private void removeMissing(Uri table, String where, Set<String> serverIds) {
        ContentResolver resolver = getContentResolver();
        // Rows without a serverId were never sent, and dirty rows have unsent edits. Both are
        // excluded, so neither is removed.
        try (Cursor c = resolver.query(table, new String[]{"_id", "serverId"}, where + " AND serverId IS NOT NULL AND dirty=0",
                null, null)) {
            while (c != null && c.moveToNext()) {
                if (!serverIds.contains(c.getString(1))) {
                    resolver.delete(ContentUris.withAppendedId(table, c.getLong(0)), null, null);
                }
            }
        }
    }
}
