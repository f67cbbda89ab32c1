/*
 * Shows the signed-in user's to-do lists in an expandable list, and swaps to an empty-state
 * illustration whenever the adapter reports no data. On creation, a background task finds or
 * creates the user's list row in the content provider and stores its id in listId. When the task
 * finishes it gives that id to the adapter and starts a sync. Pull-to-refresh also starts a sync,
 * and invalidateData hands the current listId to the adapter again.
 */
package com.miritec.android.ui.todos;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ExpandableListView;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.managers.AppSessionStarter;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.todos.TodoSyncHelper;
import com.miritec.todos.provider.ListsContract;

public class ToDosActivity extends NewBaseFragmentActivity {
    private ToDosAdapter adapter;
    /**
     * Written by LoadAccountTask on a background thread and read on the main thread. It holds 0
     * until the task assigns a real id.
     */
    long listId;
    ExpandableListView listView;
    BroadcastReceiver receiver;
    SwipeRefreshLayout swipeRefresh;
    View emptyView;

    @Override
    protected String[] getActionListenerList() {
        return new String[]{".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"};
    }

    public static void startWithBackStack(Context context) {
        // addNextIntentWithParentStack puts this activity's manifest-declared parents under it, so
        // Back goes to the parent screen instead of leaving the task.
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(createIntent(context)).startActivities();
    }


    public static void startForServerId(Context context, String serverId) {
        Intent intent = createIntent(context);
        intent.putExtra("com.miritec.EXTRAS_SERVER_ID", serverId);
        context.startActivity(intent);
    }

    public static void launch(Context context) {
        context.startActivity(createIntent(context));
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ToDosActivity.class);
    }

    @Override
    public int getLayout() {
        return R.layout.todos_fragment;
    }

    @Override
    protected void invalidateData(Intent intent) {
        if (listId >= 0)
            adapter.setListId(listId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.lists_title));
        }
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.grape_primary,R.color.l360_purple,R.color.l360_magenta,R.color.l360_orange);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes the application context, so the sync request keeps no reference to this
                // activity.
                TodoSyncHelper.sync(getApplicationContext(), null);
            }
        });
        listView = (ExpandableListView) findViewById(R.id.main_list);
        emptyView = findViewById(R.id.empty_list_illustration_section);
        View addListButton = findViewById(R.id.add_list_button);

        // The adapter starts with no cursor and only gets data after setListId. The listener keeps
        // exactly one of the list and the empty illustration visible.
        adapter = new ToDosAdapter(this, null, new ToDosAdapter.ListChangeListener() {
            @Override
            public void onListDataChange(boolean emptyList) {
                if (emptyList) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }  else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning true consumes every group click, so tapping a group never expands or
                // collapses it.
                return true;
            }
        });
        addListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AddListDialog.start(ToDosActivity.this);
            }
        });
        // The lookup queries and may insert into the content provider, so it runs off the main
        // thread.
        new LoadAccountTask().execute();
        Analytics.track("list-tab-enter");
    }


    @Override
    public void onStart() {
        super.onStart();

        AppSessionStarter.start(this, 3333);
    }

    @Override
    protected void onDestroy() {
        // Closes the adapter before the base class tears the activity down.
        adapter.close();
        super.onDestroy();
    }

    /**
     * Resolves listId in doInBackground, then applies it on the main thread in onPostExecute.
     */
    class LoadAccountTask extends AsyncTask<Void, Void, Account> {

        // Looks up the user's list row, creating it if missing.
        protected Account loadAccount(Void... params) {
            String userId = SessionManager.getInstance(ToDosActivity.this).getUserId();
            Account account = new Account(userId, "com.miritec.todos");
            ContentResolver cr = getContentResolver();
            // Asks only for the _id column of rows whose userId matches the session user.
            Cursor cursor = cr.query(ListsContract.CONTENT_URI, new String[]{"_id"}, "userId=?", new String[]{userId}, null);
            // No row means this user has no list yet. A row is inserted with only userId, and its
            // id is parsed from the returned URI, e.g. a URI ending in /42 gives 42. If the insert
            // returns null, listId keeps its previous value.
            if (!cursor.moveToNext()) {
                ContentValues list = new ContentValues();
                list.put("userId", userId);
                Uri listUri = cr.insert(ListsContract.CONTENT_URI, list);
                if (listUri != null) {
                    listId = ContentUris.parseId(listUri);
                }
            } else {
                // When several rows match, only the first one's id is used.
                listId = cursor.getLong(0);
            }
            cursor.close();
            return account;
        }

        @Override
        protected Account doInBackground(Void... params) {
            return loadAccount(params);
        }

        @Override
        public void onPostExecute(Account account) {
            // onPostExecute runs on the main thread after doInBackground returns, so the adapter
            // sees the listId written in the background. The sync starts only after the list row
            // is known to exist.
            adapter.setListId(listId);
            TodoSyncHelper.sync(ToDosActivity.this, null);
        }

    }
}
