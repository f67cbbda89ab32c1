/*
 * Shows the reminders of the active circle in a list, with an empty illustration when there are
 * none. The local account id must be known before the list can load: onStart either reuses it or
 * runs LoadUserAccountTask, which finds or inserts the user's row and passes the id to
 * onAccountLoaded. That method stores the id, attaches the listeners and adapter, starts cursor
 * loader 0 and asks SyncService for a sync. The loader's results go through onCursorLoaded into
 * the adapter, and a circle-switch broadcast restarts the loader so the new circle's reminders
 * replace the old ones.
 */
package com.miritec.android.reminders;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Logger;

public class RemindersListActivity extends NewBaseFragmentActivity implements LoaderManager.LoaderCallbacks {

    private ListView listView;
    private View newReminderButton;
    private View emptyView;
    private View learnMoreButton;
    private ReminderListAdapter adapter;
    private String circleId;
    /**
     * Stays -1 until an account id is loaded; the > 0 checks in onStart and invalidateData decide
     * whether the loader can be started.
     */
    private long accountId = -1;

    public static void launch(Context context) {
        context.startActivity(createIntent(context));
    }

    public static void launchNewTask(Context context) {
        Intent intent = createIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Builds the parent stack, so Back from this screen goes to its parent activity.
        TaskStackBuilder.create(context).addNextIntentWithParentStack(intent).startActivities();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, RemindersListActivity.class);
        return intent;
    }

    @Override
    public int getLayout() {
        return R.layout.reminders_fragment;
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[]{".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"};
    }

    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            // A circle switch is matched by action suffix and only acts once an account is known;
            // restarting the loader makes onCreateLoader read the new active circle id.
            if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
                if (accountId > 0) {
                    getSupportLoaderManager().restartLoader(0, null, this);
                    SyncService.requestSync(this, null);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.reminders_title));
        adapter = new ReminderListAdapter(this);
        listView = (ListView) findViewById(R.id.reminders_list);
        newReminderButton = findViewById(R.id.new_reminder_button);
        emptyView = findViewById(R.id.empty_illustration);
        learnMoreButton = findViewById(R.id.learn_more);

        learnMoreButton.setOnClickListener(new LearnMoreClickListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the activity is started again with an id already known, the loader is restarted
        // rather than initialised, because onStop destroyed it.
        if (accountId > 0) {
            setupListeners();
            getSupportLoaderManager().restartLoader(0, null, this);
            SyncService.requestSync(this, null);
        } else {
            String userId = SessionManager.getInstance(this).getUserId();
            if (!TextUtils.isEmpty(userId)) {
                // Without a known account the id is looked up in the background; with an empty
                // session user id, nothing is loaded.
                new LoadUserAccountTask(this, userId).execute();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getLoaderManager().destroyLoader(0);
    }

    private void setupListeners() {
        newReminderButton.setOnClickListener(new NewReminderClickListener(this));
        listView.setOnItemClickListener(new ReminderItemClickListener(this));
        // The adapter is attached only here, so the list stays without data until an account id
        // exists.
        listView.setAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String where;
        String whereSelectionArgs[];
        CursorLoader cursorLoader = null;
        switch (loaderId) {
            case 0:
                String id = CircleManager.getInstance(this).getActiveCircleId();
                if (accountId >= 0 && !TextUtils.isEmpty(id)) {
                    circleId = id;
                    adapter.setCircleAndUserIds(circleId, SessionManager.getInstance(this).getUserId());
                    where = "accountId=? AND circleId=? AND deleted=0";
                    whereSelectionArgs = new String[]{Long.toString(accountId), circleId};
                    Logger.info("RemindersFragment", whereSelectionArgs[0] + ", " + whereSelectionArgs[1]);

                    // "lastCompletedDateTime IS NULL DESC" sorts rows that were never completed
                    // (1) before completed ones (0), and within each group the newest created
                    // comes first.
                    cursorLoader = new CursorLoader(this, ReminderContract.RemindersTable.CONTENT_URI, ReminderContract.REMINDER_PROJECTION, where,
                            whereSelectionArgs, "lastCompletedDateTime IS NULL DESC, createdDateTime DESC");
                } else {
                    Logger.error("RemindersFragment", "Either accountId is available yet, or active circle is available yet, loader cannot be initialized!");
                }
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 0:
                // Clears the adapter's cursor when loader 0 is reset.
                adapter.setCursor(null);
                break;
        }

    }

    private void onAccountLoaded(long accountId) {
        if (accountId < 0) {
            Logger.error("RemindersFragment", "Error! Bad accountId received from CheckAccountTask! Aborting...");
            return;
        }

        this.accountId = accountId;
        setupListeners();
        // initLoader is used here because this is the first load once the account id is known;
        // onStart uses restartLoader on later starts.
        getSupportLoaderManager().initLoader(0, null, this);
        SyncService.requestSync(this, null);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                // A null or empty cursor shows the empty illustration, but the cursor is still
                // handed to the adapter.
                if (cursor == null || cursor.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                adapter.setCursor(cursor);
                break;
        }
    }


    /**
     * Looks up the user's local account row on a background thread and creates it when missing;
     * both constructor arguments are required.
     */
    private static class LoadUserAccountTask extends AsyncTask<Void, Void, Long> {
        private RemindersListActivity activity;
        private String userId;

        public LoadUserAccountTask(RemindersListActivity activity, String userId) {
            if (activity == null)
                throw new IllegalArgumentException("fragment parameter cannot be null");
            if (userId == null)
                throw new IllegalArgumentException("userId cannot be null");
            this.activity = activity;
            this.userId = userId;
        }

        @Override
        protected Long doInBackground(Void... params) {
            if (activity == null)
                return -1L;

            ContentResolver contentResolver = activity.getContentResolver();
            // Stays -1 if neither the query nor the insert yields an id, and onAccountLoaded then
            // rejects it.
            Long id = -1L;

            Cursor cursor = contentResolver.query(ReminderContract.UsersTable.CONTENT_URI, new String[]{"_id"},
                    "userId=?", new String[]{userId}, null);
            // A null cursor or one with no row leads to the insert below.
            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getLong(0);
            } else { // No user in db yet. Add
                ContentValues values = new ContentValues();
                values.put("userId", userId);
                Uri resultUri = contentResolver.insert(ReminderContract.UsersTable.CONTENT_URI, values);
                if (resultUri != null) {
                    // parseId takes the new row's id from the last path segment of the returned
                    // URI.
                    id = ContentUris.parseId(resultUri);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return id;
        }

        @Override
        public void onPostExecute(Long accountId) {
            // onPostExecute runs on the UI thread, so the activity's views and loader can be used
            // directly.
            onAccountIdLoaded(accountId);
        }

        public void onAccountIdLoaded(Long accountId) {
            activity.onAccountLoaded(accountId);
        }
    }
}
