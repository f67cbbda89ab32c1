/*
 * Lets the user choose contacts to add to a circle. createIntent puts the circle id and the
 * preselect and onboarding flags into extras, which onCreate reads back. onCreate also works out
 * whether the target is the default circle. Each onResume hides the list and asks ContactsManager
 * to load contacts, with this activity as listener. The load callbacks post runnables to a
 * main-looper handler, and those runnables build a ContactsAdapter. Text typed in the search view
 * filters that adapter. SendInvitesTask sends the chosen member ids for the circle and reports the
 * outcome to contactsListener. onStop cancels any contact load still pending.
 */
package com.miritec.android.ui.recommender_v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.RecommenderContactInfo;
import com.miritec.android.managers.ContactsManager;
import com.miritec.android.core.models.Invite;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.shared.utils.ApiException;

import java.util.HashMap;
import java.util.List;

public class RecommenderV2Activity extends NewBaseFragmentActivity implements SearchView.OnQueryTextListener, ContactsManager.ContactsListener {
    private RecyclerView contactsRecyclerView;
    private SearchView searchView;

    /**
     * Receives the SendInvitesTask outcome: null on success, otherwise the error text. It is
     * created in the constructor, so it exists before any task can start.
     */
    BackgroundTask.BackgroundTaskCallback<String> contactsListener;
    List<RecommenderContactInfo> contacts;
    ContactsAdapter adapter;
    /**
     * Count of recommended contacts from the latest load, also sent to analytics.
     */
    int recommendedCount;
    private boolean preselectContacts;
    Button sendButton;
    private boolean isOnboarding;
    String circleId;
    boolean isDefaultCircle;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    /**
     * Created in onCreate, before onResume starts a load. The contact callbacks post their UI work
     * through it so that view and adapter changes run on the main looper.
     */
    private Handler handler;

    public RecommenderV2Activity() {
        this.contactsListener = new SendInvitesListener(this);
    }

    /**
     * onCreate falls back to true for onboarding and false for preselect when these extras are
     * missing.
     */
    public static Intent createIntent(Context context, String circleId, boolean preselectContacts, boolean isOnboarding) {
        Intent intent = new Intent();
        intent.setClass(context, RecommenderV2Activity.class);
        intent.putExtra("EXTRA_CIRCLE_ID", circleId);
        intent.putExtra("EXTRA_PRESELECT_CONTACTS", preselectContacts);
        intent.putExtra("EXTRA_IS_ONBOARDING", isOnboarding);
        return intent;
    }

    /**
     * A new adapter is built on every call and replaces the previous one, with the preselect flag
     * from the intent.
     */
    void setupAdapter(List<RecommenderContactInfo> contacts) {
        this.contactsRecyclerView.setVisibility(View.VISIBLE);
        this.contactsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new ContactsAdapter(this, contacts, this.preselectContacts, new ContactSelectionListener(this));
        this.contactsRecyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onContactsLoaded(List<RecommenderContactInfo> contacts) {
        this.handler.post(new ShowContactsRunnable(this, contacts));
        // In this callback the recommended count is simply the size of the whole list.
        this.recommendedCount = contacts.size();
        Analytics.track("fue-add-members-view", "family_contacts_recommended", Integer.valueOf(this.recommendedCount));
    }

    @Override
    public void onContactsLoadedWithCount(List<RecommenderContactInfo> contacts, boolean isRecommended, int recommendedCount) {
        // The list is stored in the field for the posted runnable to read. The count is updated
        // and tracked only when the list is marked as recommended.
        this.contacts = contacts;
        this.handler.post(new ContactsLoadedRunnable(this));
        if (isRecommended) {
            this.recommendedCount = recommendedCount;
            Analytics.track("fue-add-members-view", "family_contacts_recommended", Integer.valueOf(recommendedCount));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The adapter is null until the first load finishes, so typing before then filters
        // nothing. Returning false leaves the SearchView's default handling in place.
        if (this.adapter == null) {
            return false;
        }
        this.adapter.filter(query);
        return false;
    }

    @Override
    public int getLayout() {
        return R.layout.recommender_v2;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 0 is Activity.RESULT_CANCELED.
        setResult(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean isDefault = true;
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        this.isOnboarding = getIntent().getBooleanExtra("EXTRA_IS_ONBOARDING", true);
        this.circleId = intent.getStringExtra("EXTRA_CIRCLE_ID");
        this.preselectContacts = intent.getBooleanExtra("EXTRA_PRESELECT_CONTACTS", false);
        // The circle counts as the default circle when no id was passed or the id equals the
        // default circle's id. For example, a second circle's id gives false, and onResume then
        // tracks "create-2nd-circle-add".
        if (!(this.circleId == null || this.circleId.equals(CircleManager.getInstance(this).getCircles().getDefaultCircle().getId()))) {
            isDefault = false;
        }
        this.isDefaultCircle = isDefault;
        this.contactsRecyclerView = (RecyclerView) findViewById(R.id.contacts_recycler_view);
        this.sendButton = (Button) findViewById(R.id.send_button);
        // The button label starts with a count of 0 formatted into the add_amount_token string.
        this.sendButton.setText(String.format(getString(R.string.add_amount_token), Integer.valueOf(0)));
        this.sendButton.setOnClickListener(new SendButtonClickListener(this));
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.recommender_v2_menu, menu);
        this.searchView = (SearchView) menu.findItem(R.id.recommender_menu_search).getActionView();
        this.searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!KeyboardUtils.isSupported(this)) {
            // The dialog is built once and reused on later resumes. Contact loading continues even
            // when the dialog is shown.
            if (this.dialog == null) {
                this.dialog = KeyboardUtils.createUnsupportedDialog(this);
            }
            this.dialog.show();
        }
        // The list stays hidden until setupAdapter shows it again. Contacts are reloaded on every
        // resume.
        this.contactsRecyclerView.setVisibility(View.GONE);
        ContactsManager.getInstance().loadContacts(this, this);
        Analytics.track(this.isDefaultCircle ? "create-circle-add" : "create-2nd-circle-add");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a pending load while the screen is not visible; onResume starts a fresh one.
        ContactsManager.getInstance().cancel();
    }

    /**
     * Sends the add-member invitations with an empty extra-parameter map. It returns null on
     * success or the ApiException's localized message, so the listener tells the two outcomes
     * apart by a null check.
     */
    static class SendInvitesTask extends BackgroundTask {
        private String circleId;
        private String[] memberIds;

        public SendInvitesTask(FragmentActivity activity, boolean showProgressDialog, BackgroundTaskCallback<String> listener, String circleId, String[] memberIds) {
            super(activity, showProgressDialog, listener);
            this.circleId = circleId;
            this.memberIds = memberIds;
        }

        protected String sendInvites(Void... params) {
            try {
                Invite.sendAddMembers(getContext(), this.circleId, this.memberIds, new HashMap());
                return null;
            } catch (ApiException e) {
                return e.getLocalizedMessage();
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return sendInvites((Void[]) objArr);
        }
    }
}
