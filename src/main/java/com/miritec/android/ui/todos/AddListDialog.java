/*
 * Shows a dialog with one text field. On "Add", it writes a new list row through the content
 * provider and starts a sync. The row is stored locally first and flagged dirty. The activity's
 * listId is written as the list's accountId. There is no instance: start is the only way in.
 */
package com.miritec.android.ui.todos;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.todos.TodoSyncHelper;
import com.miritec.todos.provider.ListsContract;

/**
 * Asks for the title of a new list, stores it in the user's account and syncs it.
 */
final class AddListDialog {
    private AddListDialog() {
    }

    static void start(final ToDosActivity activity) {
        final EditText input = new EditText(activity);
        input.setHint(R.string.list_name);
        new AlertDialog.Builder(activity).setTitle(R.string.new_list).setView(input)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = input.getText().toString().trim();
                        // A blank or whitespace-only title, or a listId below zero, closes the
                        // dialog without storing anything.
                        if (TextUtils.isEmpty(title) || activity.listId < 0) {
                            return;
                        }
                        // Timestamps are in seconds, not milliseconds, and created and updated
                        // start equal.
                        long now = System.currentTimeMillis() / 1000;
                        ContentValues values = new ContentValues();
                        values.put("accountId", activity.listId);
                        values.put("title", title);
                        values.put("userId", SessionManager.getInstance(activity).getUserId());
                        values.put("created", now);
                        values.put("updated", now);
                        // dirty=1 flags the row as changed on the phone, ahead of the sync call
                        // below.
                        values.put("dirty", 1);
                        activity.getContentResolver().insert(ListsContract.Lists.CONTENT_URI, values);
                        TodoSyncHelper.sync(activity, null);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null).show();
    }
}
