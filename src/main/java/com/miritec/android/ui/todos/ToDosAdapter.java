package com.miritec.android.ui.todos;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.todos.TodoSyncHelper;
import com.miritec.todos.provider.ListsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's to-do lists, one group each, with the list's items shown in the group's own row
 * (ticked when done) and a button to add one. Changes are stored on the phone and synced.
 */
class ToDosAdapter extends BaseExpandableListAdapter {
    /**
     * Called at the end of every reload, with true when the account has no lists.
     */
    interface ListChangeListener {
        void onListDataChange(boolean emptyList);
    }

    /** A list row and its items. */
    private static final class ListRow {
        /**
         * The list's provider row id, also used as the group id.
         */
        long id;
        String title;
        /**
         * The three item lists run in parallel: index i of each describes the same item, in order
         * of creation.
         */
        final List<Long> itemIds = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        final List<Boolean> itemsDone = new ArrayList<>();
    }

    private final Context context;
    private final ListChangeListener listener;
    private final List<ListRow> lists = new ArrayList<>();
    /**
     * Stays -1 until setListId; a reload before then queries lists for accountId -1.
     */
    private long accountId = -1;
    /**
     * Posts to the main looper, so reload and the listener run on the UI thread whichever thread
     * changed the provider.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    ToDosAdapter(Context context, Cursor cursor, ListChangeListener listener) {
        this.context = context;
        this.listener = listener;
        // Passing true watches descendant URIs as well, so a change to a single list or item row
        // also triggers a reload.
        context.getContentResolver().registerContentObserver(ListsContract.Lists.CONTENT_URI, true, observer);
        context.getContentResolver().registerContentObserver(ListsContract.Items.CONTENT_URI, true, observer);
    }

    /** Stops watching the lists and items; the screen calls it when it is destroyed. */
    void close() {
        // Both registrations used the same observer, so this one call removes both.
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /** Shows the lists of this account row. */
    void setListId(long accountId) {
        this.accountId = accountId;
        reload();
    }

    /**
     * Rebuilds everything from scratch: first the lists, then one items query per list, so an
     * account with 3 lists costs 4 queries.
     */
    private void reload() {
        lists.clear();
        // The account id is passed as a string argument; lists come back ordered by their created
        // value.
        try (Cursor c = context.getContentResolver().query(ListsContract.Lists.CONTENT_URI, new String[]{"_id", "title"},
                "accountId=? AND deleted=0", new String[]{"" + accountId}, "created")) {
            // A null cursor from the provider is treated as no rows.
            while (c != null && c.moveToNext()) {
                ListRow row = new ListRow();
                row.id = c.getLong(0);
                row.title = c.getString(1);
                lists.add(row);
            }
        }
        for (ListRow row : lists) {
            try (Cursor c = context.getContentResolver().query(ListsContract.Items.CONTENT_URI, new String[]{"_id", "title",
                    "completed"}, "listId=? AND deleted=0", new String[]{"" + row.id}, "created")) {
                while (c != null && c.moveToNext()) {
                    row.itemIds.add(c.getLong(0));
                    row.itemTitles.add(c.getString(1));
                    // Only the value 1 counts as done; any other stored value shows as unticked.
                    row.itemsDone.add(c.getInt(2) == 1);
                }
            }
        }
        notifyDataSetChanged();
        listener.onListDataChange(lists.isEmpty());
    }

    /**
     * completedBy holds the current user's id only while the item is done; updated is whole
     * seconds, e.g. 90500 ms is stored as 90.
     */
    private void setDone(long itemRowId, boolean done) {
        ContentValues values = new ContentValues();
        values.put("completed", done ? 1 : 0);
        values.put("completedBy", done ? SessionManager.getInstance(context).getUserId() : null);
        values.put("updated", System.currentTimeMillis() / 1000);
        // Flags the row for the sync that follows.
        values.put("dirty", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(ListsContract.Items.CONTENT_URI, itemRowId), values, null, null);
        TodoSyncHelper.sync(context, null);
    }

    /**
     * Asks for a title in a dialog and inserts a new item into the list with this row id.
     */
    private void addItem(final long listRowId) {
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context).setTitle(R.string.add_item).setView(input)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace is trimmed; a blank title closes the dialog without inserting
                        // anything.
                        String title = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(title)) {
                            // created and updated share one timestamp, in seconds.
                            long now = System.currentTimeMillis() / 1000;
                            ContentValues values = new ContentValues();
                            values.put("listId", listRowId);
                            values.put("title", title);
                            values.put("created", now);
                            values.put("updated", now);
                            values.put("dirty", 1);
                            // The insert fires the observer, which reloads and shows the new item.
                            context.getContentResolver().insert(ListsContract.Items.CONTENT_URI, values);
                            TodoSyncHelper.sync(context, null);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null).show();
    }

    @Override
    public int getGroupCount() {
        return lists.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Items are drawn inside the group view instead of as children, so every group reports
        // none.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return lists.get(groupPosition).title;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return lists.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are provider row ids, which stay the same across reloads.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.todos_list_group, parent, false);
        final ListRow row = lists.get(groupPosition);
        ((TextView) view.findViewById(R.id.list_title)).setText(row.title);
        LinearLayout items = (LinearLayout) view.findViewById(R.id.list_items);
        // One check box per item, added in the order the items were loaded.
        for (int i = 0; i < row.itemIds.size(); i++) {
            CheckBox item = new CheckBox(context);
            item.setText(row.itemTitles.get(i));
            // The state is set before the listener is attached, so binding the row does not write
            // to the provider.
            item.setChecked(row.itemsDone.get(i));
            final long itemRowId = row.itemIds.get(i);
            item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The write fires the observer, so the lists are reloaded and redrawn with the
                    // new state.
                    setDone(itemRowId, checked);
                }
            });
            items.addView(item);
        }
        view.findViewById(R.id.add_item_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // row is the ListRow captured when this view was built.
                addItem(row.id);
            }
        });
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
