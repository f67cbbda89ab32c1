/*
 * Lists the message threads of the active circle and keeps that list in step with circle and
 * messaging broadcasts. onCreate picks the active circle, builds the adapter and starts loader 0.
 * The loader's MessageThreadLoader cursor comes back through onLoadFinished into onCursorReady,
 * which swaps it into the adapter, works out which views show, and marks the circle's threads read
 * in the background. invalidateData restarts or force-loads the loader when broadcasts arrive, and
 * onResume restarts it once the first load is done. The messaging service is bound in onStart and
 * unbound in onStop.
 */
package com.miritec.android.ui.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.managers.AppSessionStarter;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.messaging.MessagingService;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.AnalyticsIntents;
import com.miritec.android.utils.KeyboardUtils;

public class MessageThreadListActivity extends NewBaseFragmentActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Circle whose threads are shown. It is set from the active circle in onCreate, on a
     * circle-switch broadcast and in onResume, and onCreateLoader reads it each time a loader is
     * built.
     */
    String              circleId;

    MessageThreadAdapter adapter;
    private ListView            threadList;
    private View                newMessageButton;
    private MessageThreadLoader cursorLoader;
    /**
     * Set when the first cursor arrives. onResume restarts the loader only after that, so the
     * first resume does not repeat the load that initLoader started.
     */
    private boolean             hasLoaded;
    private LinearLayout        emptyMembersView;
    private TextView            emptyThreadsView;
    private ServiceConnection   serviceConnection = new MessagingServiceConnection(this);
    private View.OnClickListener              inviteClickListener   = new InviteButtonListener(this);
    private AdapterView.OnItemClickListener               itemClickListener     = new ThreadItemClickListener(this);
    private AdapterView.OnItemLongClickListener           itemLongClickListener = new ThreadItemLongClickListener(this);
    private View.OnClickListener              newMessageClickListener = new NewMessageButtonListener(this);
    MessagingService            messagingService;

    /**
     * Builds a PendingIntent that opens this screen with its parent activities on the back stack.
     * The class name and circle id are added as categories because PendingIntent matching compares
     * categories but not extras, so each circle gets its own PendingIntent. With request code 0
     * and FLAG_UPDATE_CURRENT, a repeat call for the same circle reuses that PendingIntent and
     * refreshes its extras. An empty or null circle id adds neither the extra nor the circle
     * category.
     */
    public static PendingIntent buildPendingIntent(Context context, String circleId) {
        final Intent intent = MessageThreadListActivity.createIntent(context);
        if (!TextUtils.isEmpty(circleId))
            AnalyticsIntents.putCircleId(intent, circleId);
        intent.addCategory(MessageThreadListActivity.class.getCanonicalName());
        if (!TextUtils.isEmpty(circleId))
            intent.addCategory(circleId);
        return TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Chooses between the thread list and the invite view. The invite view shows unless the circle
     * has at least two members that are neither INVITED nor NOT_CONNECTED, and a missing circle
     * also shows it. For example, three members of which two are INVITED count one, so the invite
     * view shows.
     */
    private void updateVisibility() {
        boolean showNoMembersMessage = true;
        Circle circle = CircleManager.getInstance(this).getCircle(circleId);
        int founMembersCount = 0;

        if (circle != null) {
            for (FamilyMember member : circle.getFamilyMembers()) {
                // Only members that are neither invited nor disconnected count.
                if (member.getState() != FamilyMember.State.INVITED &&
                        member.getState() != FamilyMember.State.NOT_CONNECTED) {
                    // Stops scanning at the second counting member, since more members cannot
                    // change the outcome.
                    if (++founMembersCount > 1) {
                        showNoMembersMessage = false;
                        break;
                    }
                }
            }
        }

        threadList.setVisibility(showNoMembersMessage ? View.GONE : View.VISIBLE);
        // The empty-threads text shows only when the list itself would show and the adapter has no
        // rows.
        emptyThreadsView.setVisibility(showNoMembersMessage ? View.GONE : adapter.getCount() == 0 ?
                View.VISIBLE : View.GONE);

        newMessageButton.setVisibility(showNoMembersMessage ? View.GONE  : View.VISIBLE );
        emptyMembersView.setVisibility(showNoMembersMessage ? View.VISIBLE : View.GONE);
    }

    public static void startTaskStack(Context context) {
        Intent intent = MessageThreadListActivity.createIntent(context);
        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder.create(context)
        .addNextIntentWithParentStack(intent)
        .startActivities();
    }

    public static void start(Context context) {
        context.startActivity(createIntent(context));
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MessageThreadListActivity.class);
    }

    /**
     * Runs for each cursor the loader delivers. The mark-read task gets the circle id as it is
     * now, so a later circle switch does not redirect it.
     */
    public void onCursorReady(Loader<Cursor> loader, Cursor cursor) {
        hasLoaded = true;
        adapter.swapCursor(cursor);
        updateVisibility();
        new MarkThreadReadTask(circleId).execute();
    }

    @Override
    protected String[] getActionListenerList() {
        // invalidateData matches incoming actions against these same suffixes with endsWith.
        return new String[]{
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
                ".MessagingService.MESSAGING_UPDATE"
        };
    }
    @Override
    public int getLayout() {
        return R.layout.message_thread_list;
    }

    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();
        // Restarting loader 0 calls onCreateLoader again, so the new loader is built for the new
        // circleId.
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
            circleId = CircleManager.getInstance(this).getActiveCircleId();
            adapter.setCircleId(circleId); 
            getSupportLoaderManager().restartLoader(0, null, this);
        } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")){
            // Check if we have friends or not.
            updateVisibility();
        } else if (action.endsWith(".MessagingService.MESSAGING_UPDATE")) {
            // Reloads only when EXTRA_MESSAGE_CIRCLE_ID equals the shown circle. Updates for other
            // circles, or updates without that extra, are ignored.
            if (!TextUtils.isEmpty(circleId) && intent.hasExtra("EXTRA_MESSAGE_CIRCLE_ID")
                    && circleId.equals(intent.getStringExtra("EXTRA_MESSAGE_CIRCLE_ID"))) {
               cursorLoader.forceLoad(); 
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.messages_title));
        circleId = CircleManager.getInstance(this).getActiveCircleId();
        AppSessionStarter.start(this, circleId);
        // The adapter has to exist before initLoader, because every delivered cursor is swapped
        // into it. It starts with no cursor.
        adapter = new MessageThreadAdapter(this, circleId, null, 0);
        getSupportLoaderManager().initLoader(0, null, this);
        
        threadList = (ListView) findViewById(android.R.id.list);
        threadList.setOnItemClickListener(itemClickListener);
        threadList.setOnItemLongClickListener(itemLongClickListener);
        threadList.setAdapter(adapter);

        newMessageButton = findViewById(R.id.new_message_button);
        newMessageButton.setOnClickListener(newMessageClickListener);

        emptyThreadsView = (TextView) findViewById(R.id.empty_threads);
        emptyMembersView = (LinearLayout) findViewById(R.id.empty_members);
        findViewById(R.id.invite_button).setOnClickListener(inviteClickListener);
        updateVisibility();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Kept in a field so invalidateData can force-load it and onResume can tell that a loader
        // exists.
        cursorLoader = new MessageThreadLoader(this, circleId);
        return cursorLoader;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorReady(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's hold on the cursor the loader is discarding.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().getWindowToken());
        // Once the first load has finished, reload for the current active circle.
        if (cursorLoader != null && hasLoaded) {
            // Re-reads the active circle before the restart, because the new loader is built from
            // circleId.
            circleId = CircleManager.getInstance(this).getActiveCircleId();
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        Analytics.logEvent("messages-tab-enter");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop keeps the service bound only while the screen is
        // started.
        MessagingService.bind(this, serviceConnection);
    }

    @Override
    public void onStop() {
        super.onStop();
        MessagingService.unbind(this, serviceConnection);
    }

    /**
     * Marks one circle's threads read in MessageStore on a background thread, using its own copy
     * of the circle id.
     */
    private class MarkThreadReadTask extends AsyncTask<Void, Void, Void> {

        private String circleId;

        public MarkThreadReadTask(String circleId) {
            this.circleId = circleId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MessageStore.getInstance(MessageThreadListActivity.this).markThreadsRead(circleId);
            return null;
        }

    }
}
