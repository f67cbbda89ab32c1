/*
 * Shows the active circle's notifications in a RecyclerView and keeps them current. Loads run in
 * LoadNotificationsTask. The first load, or any load while the adapter is empty, reads the
 * circle's notifications in full, and later loads ask only for those after the newest shown one.
 * onNotificationsLoaded applies a result only if the screen is still resumed and the circle has
 * not changed. reloadNotifications cancels any running load and defers the reload while
 * DismissNotificationTask instances are pending. Circle-switch broadcasts, notification-update
 * broadcasts and each onResume all trigger reloads, and a banner reports how many rows arrived.
 */
package com.miritec.android.ui.notification_center;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.c.NotificationDatabase;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.ui.BaseAsyncTask;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.AnalyticsIntents;

public class NotificationCenterActivity extends NewBaseFragmentActivity {

    String circleId;

    NotificationCenterAdapter adapter;
    private NotificationDatabase notificationDb;
    private LoadNotificationsTask loadTask;
    /**
     * False until the first cursor for the current circle is applied. While it is false, loads
     * read the full list and the adapter is fully refreshed.
     */
    private boolean hasLoadedCursor = false;
    /**
     * created value of the newest shown notification, cached on the first incremental load. -1
     * means it has not been read yet, and a circle switch resets it to -1.
     */
    private long lastCreated = -1;
    /**
     * Number of DismissNotificationTask instances created but not yet finished. Reloads wait while
     * it is above zero.
     */
    private int pendingTaskCount = 0;
    /**
     * Group to scroll to, taken from the launch intent. It is cleared after the first full load
     * that returns rows, so it applies only once.
     */
    private String selectedGroupId = null;
    
    RecyclerView.OnScrollListener swipeScrollListener;
    private RecyclerView.OnScrollListener paginationScrollListener = new NotificationScrollListener(this);
    private View.OnClickListener bannerClickListener = new BannerClickListener(this);
    private SwipeTouchListener.SwipeCallback swipeCallback = new NotificationSwipeCallback(this);
    private NotificationCenterAdapter.ItemListener adapterItemListener = new AdapterItemListener(this);
    private RecyclerView.ItemAnimator itemAnimator = new NotificationItemAnimator(this);
    
    boolean reloadPending = false;
    TextView newNotificationsBanner;
    TextView emptyView;
    int restoredPosition = 0;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    private NotificationCenterHelper notificationManager;

    /**
     * The group id becomes a category so that intents for different groups stay distinct when
     * compared as PendingIntents, which ignore extras.
     */
    public static Intent createIntent(Context context, String circleId, String selectGroupId) {
        Intent intent = new Intent(context, NotificationCenterActivity.class);
        AnalyticsIntents.putCircleId(intent, circleId);
        intent.putExtra("EXTRA_SELECT_GROUP_ID", selectGroupId);
        if (!TextUtils.isEmpty(selectGroupId))
            intent.addCategory(selectGroupId);
        return intent;
    }

    /**
     * Fades the banner's alpha from 1 to 0 over 300 ms, but only when the banner is visible.
     */
    final void hideNewNotificationsBanner() {
        if (newNotificationsBanner.getVisibility() == View.VISIBLE) {
            ObjectAnimator fade = ObjectAnimator.ofFloat(newNotificationsBanner, "alpha", 1f, 0f);
            fade.setDuration(300);
            fade.addListener(new BannerFadeOutListener(this));
            fade.start();
        }
    }

    /**
     * Picks a plural-aware text: for example, 3 selects the quantity string for 3 and formats 3
     * into it. The fade-in runs only when the banner is GONE, so a visible banner just gets new
     * text. Zero or negative counts hide it.
     */
    void showNewNotificationsBanner(int numNewRows) {
        if (numNewRows > 0) {
            newNotificationsBanner.setText(String.format(
                    getResources().getQuantityString(R.plurals.new_notifications, numNewRows), numNewRows));
            if (newNotificationsBanner.getVisibility() == View.GONE) {
                newNotificationsBanner.setVisibility(View.VISIBLE);
                newNotificationsBanner.animate().setDuration(300).alpha(1.0f);
            }
        } else {
            hideNewNotificationsBanner();
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, NotificationCenterActivity.class);
        context.startActivity(intent);
    }

    private void onNotificationsLoaded(Cursor data, String requestedCircleId, int matchPosition) {
        // Drops the result if the screen has paused or the circle changed since the load started.
        if (isRezumed() && !TextUtils.isEmpty(requestedCircleId) && requestedCircleId.equals(circleId)) {
            int oldCount = adapter.getItemCount();
            int newCount = data.getCount();
            // The empty view is hidden once the old or new data has rows. Nothing here shows it
            // again.
            if (oldCount > 0 || newCount > 0) {
                emptyView.setVisibility(View.GONE);
            }

            adapter.setCursor(data);
            if (!hasLoadedCursor) {
                hasLoadedCursor = true;
                adapter.notifyDataSetChanged();
            } else {
                // On later loads, growth in row count is treated as rows inserted at the top. For
                // example, 10 old rows and 13 new ones notify 3 insertions at positions 0 to 2.
                int added = newCount - oldCount;
                if (added > 0) {
                    adapter.notifyItemRangeInserted(0, added);
                    new Handler().post(new NewNotificationsRunnable(this, added, oldCount));
                }
            }
            notificationManager.onNotificationsShown(circleId);
            if (matchPosition >= 0)
                layoutManager.scrollToPosition(matchPosition);
        }
    }

    private void reloadNotifications() {
        // If we're currently loading notifications, cancel the load.
        cancelLoading();

        // The new task captures circleId, so onNotificationsLoaded can tell whether the circle
        // changed before the result arrived.
        if (pendingTaskCount == 0) {
            loadTask = new LoadNotificationsTask(circleId);
            loadTask.execute();
        } else { // Otherwise wait until all pending updates finish.
            reloadPending = true;
        }
    }

    /**
     * Cancels the current load if it is pending or running and returns true. A finished or absent
     * task returns false.
     */
    final boolean cancelLoading() {
        if (loadTask != null
                && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.cancel(true);
            return true;
        }

        return false;
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[] { ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH", ".NotificationCenterManager.NOTIFICATION_UPDATE", };
    }

    @Override
    public int getLayout() {
        return R.layout.notification_center;
    }

    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();
        // Takes the circle from the broadcast extra, hides the banner at once, and clears the load
        // state and cursor so that the next load is a full one.
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
            circleId = intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
            newNotificationsBanner.animate().setDuration(0).alpha(0.0f);
            emptyView.setVisibility(View.VISIBLE);
            hasLoadedCursor = false;
            lastCreated = -1;
            adapter.setCursor(null);
            reloadNotifications();
            notificationManager.onCircleShown(circleId);
        } else if (action.endsWith(".NotificationCenterManager.NOTIFICATION_UPDATE")) {
            String rcvdCircleId = intent.getStringExtra("EXTRA_CIRCLE_ID");
            if (!TextUtils.isEmpty(rcvdCircleId) && rcvdCircleId.equals(circleId)) {
                Analytics.logEvent("notifications-new");
                reloadNotifications();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.notification_center_title));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        notificationManager = NotificationCenterHelper.getInstance(this);
        notificationDb = NotificationDatabase.getInstance(this);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedGroupId = extras.getString("EXTRA_SELECT_GROUP_ID");
        }

        emptyView = (TextView) findViewById(android.R.id.empty);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The view carries only the pagination listener. The swipe helper's scroll listener is
        // kept in swipeScrollListener instead of being set here.
        recyclerView.setOnScrollListener(paginationScrollListener);
        SwipeTouchListener swipeTouchListener = new SwipeTouchListener(recyclerView, swipeCallback);
        recyclerView.setOnTouchListener(swipeTouchListener);
        recyclerView.setItemAnimator(itemAnimator);

        swipeScrollListener = swipeTouchListener.getScrollListener();

        adapter = new NotificationCenterAdapter(this);
        adapter.setItemListener(adapterItemListener);
        recyclerView.setAdapter(adapter);

        newNotificationsBanner = (TextView) findViewById(R.id.new_notifications_banner);
        newNotificationsBanner.setOnClickListener(bannerClickListener);
        // Starts transparent so that showNewNotificationsBanner can fade it in.
        newNotificationsBanner.setAlpha(0.0f);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationDb.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A result that still arrives after this cancel is dropped by the isRezumed check.
        cancelLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-reads the active circle and reloads. If there is no active circle, the
        // main map is launched instead.
        circleId = CircleManager.getInstance(this).getActiveCircleId();
        if (!TextUtils.isEmpty(circleId)) {
            reloadNotifications();
            notificationManager.onCircleShown(circleId);
        } else {
            MainMapActivity.launch(this);
        }
        Analytics.logEvent("notifications");
    }

    /**
     * Clears one circle's stored notifications off the main thread. Nothing runs on completion.
     */
    class ClearGroupTask extends BaseAsyncTask<Void, Void, Void> {

        private final String circleId;

        public ClearGroupTask(String circleId) {
            this.circleId = circleId;
        }

        @Override
        protected Void doInBackground(Void... args) {
            notificationDb.clearNotifications(circleId);
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            // Do nothing.
        }
    }

    class DismissNotificationTask extends BaseAsyncTask<Void, Void, Void> {

        private final String circleId;
        private final String notificationId;

        public DismissNotificationTask(String circleId, String notificationId) {
            // The task is counted when it is constructed, not when it executes, so a reload
            // requested in between is already deferred.
            ++pendingTaskCount;
            this.circleId = circleId;
            this.notificationId = notificationId;
        }

        @Override
        protected Void doInBackground(Void... args) {
            notificationManager.dismissNotification(circleId, notificationId);
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            onNotificationDismissed(value);
        }

        /**
         * The last pending dismissal performs a deferred reload if the screen is resumed. The flag
         * is cleared whenever the count reaches zero, so a deferred reload is dropped while
         * paused, and onResume reloads anyway.
         */
        protected void onNotificationDismissed(Void value) {
            --pendingTaskCount;
            if (isRezumed() && pendingTaskCount == 0 && reloadPending) {
                reloadNotifications();
            }
            if (pendingTaskCount == 0)
                reloadPending = false;
        }
    }

    private class LoadNotificationsTask extends BaseAsyncTask<Void, Void, Cursor> {

        private final String circleId;

        private int matchPosition = -1;

        public LoadNotificationsTask(String requestedCircleId) {
            this.circleId = requestedCircleId;
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            Cursor data = null;
            // A full read runs before the first cursor is applied or while the adapter is empty.
            // Otherwise only notifications after lastCreated are read.
            if (!hasLoadedCursor || adapter.getItemCount() == 0) {
                notificationDb.open();
                data = notificationDb.getNotifications(circleId);
                // Find any relevant group.
                if (!TextUtils.isEmpty(selectedGroupId) && data.getCount() > 0) {
                    // Walks the rows from the first, counting positions until a group id matches.
                    // That row is logged as opened and its index becomes matchPosition.
                    data.moveToFirst();
                    int position = 0;
                    while (!data.isAfterLast()) {
                        if (selectedGroupId.equals(Notification.getGroupId(data))) {
                            Analytics.logNotificationOpened(Notification.getType(data));
                            matchPosition = position;
                            break;
                        }
                        data.moveToNext();
                        ++position;
                    }
                    // Cleared after one scan so later loads do not scroll again. An empty result
                    // leaves it set.
                    selectedGroupId = null;
                }
            } else {
                if (lastCreated == -1) {
                    // Uses the adapter's first row, the top position where new rows are inserted.
                    lastCreated = adapter.getNotification(0).created;
                }
                data = notificationDb.getNotificationsAfter(circleId, lastCreated);
            }

            return data;
        }

        @Override
        protected void onPostExecute(Cursor data) {
            onNotificationsLoaded(data, circleId, matchPosition);
        }
    }
}
