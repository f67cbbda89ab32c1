/*
 * Shows a full screen whose header, body and continue-button texts are looked up from SwrveConfig
 * for the device language, along with a logout button. On creation it also starts a contact search
 * for the current circle member and keeps the outcome in resultHolder. A result code of -1
 * returned to this activity moves on to the main map. ContactCountTask counts the contacts that
 * have a phone number, and LogoutTask shows a progress dialog, logs out in the background, then
 * starts the intro screen and finishes this one.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.widget.Button;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.services.UserService;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.ui.account.SearchContactsTask;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.base.LaunchUtils;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.ui.ResultHolder;
import com.miritec.android.ui.dialogs.ProgressDialogFragment;
import com.miritec.android.shared.utils.Analytics;

import java.util.Locale;

public class BlockedUntilInviteActivity extends NewBaseFragmentActivity {

    ResultHolder resultHolder;

    /**
     * Opens this screen from another activity with a fixed set of intent flags and a fade
     * transition in both directions.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, BlockedUntilInviteActivity.class);
        intent.addFlags(268468224);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public int getLayout() {
        return R.layout.blocked_invite_activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves this screen showing.
        if (resultCode == -1) {
            MainMapActivity.startMainMap(this);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("blocked-until-invite", new Object[0]);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The contact search starts only when a current member exists; otherwise resultHolder
        // stays null.
        FamilyMember member = CircleManager.getInstance(this).getCurrentMember();
        if (member != null) {
            this.resultHolder = new ResultHolder();
            new SearchContactsTask(this, member.getFirstName(), member.getLastName(), member.getEmail(), this.resultHolder).execute(new Void[0]);
        }

        // One language code selects all three texts, so the header, body and button stay in the
        // same language.
        String language = Locale.getDefault().getLanguage();
        ((TextView) findViewById(R.id.header)).setText(SwrveConfig.getConversationText(
                this, language, SwrveConfig.ActivationConversationType.BlockedUntilInviteHeader));
        ((TextView) findViewById(R.id.body)).setText(SwrveConfig.getConversationText(
                this, language, SwrveConfig.ActivationConversationType.BlockedUntilInviteBody));

        Button continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setText(SwrveConfig.getConversationText(
                this, language, SwrveConfig.ActivationConversationType.BlockedUntilInviteButton));
        continueButton.setOnClickListener(new BlockedUntilInviteContinueListener(this));

        ((Button) findViewById(R.id.btn_logout)).setOnClickListener(new BlockedUntilInviteLogoutListener(this));
    }

    /**
     * Callback meant for a ContactCountTask, which produces an Integer result.
     */
    BackgroundTask.BackgroundTaskCallback<Integer> listener = new BlockedUntilInviteContactCountListener(this);

    ContactCountTask contactCountTask;

    static class ContactCountTask extends BackgroundTask {
        private final Context context;

        public ContactCountTask(FragmentActivity activity, BackgroundTask.BackgroundTaskCallback<Integer> taskListener) {
            super(activity, false, taskListener);
            this.context = activity;
        }

        /**
         * Only the row count is needed, so no projection is requested. The selection is just the
         * column name, so SQLite keeps the rows where has_phone_number is non-zero.
         */
        protected Integer countContacts(Void... params) {
            Cursor cursor = this.context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null,
                    "has_phone_number", null, null);
            // The cursor is closed once it has been counted. A null cursor from the resolver
            // yields a null result instead of a count.
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return Integer.valueOf(count);
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return countContacts((Void[]) params);
        }
    }

    class LogoutTask extends AsyncTask {
        private ProgressDialogFragment progressDialog;

        LogoutTask() {}

        /**
         * Called from doInBackground, which keeps the logout call off the main thread.
         */
        protected Void performLogout(Void... params) {
            UserService.logout(BlockedUntilInviteActivity.this);
            return null;
        }

        /**
         * Dismisses only a dialog that exists and is resumed, so calling this before onPreExecute
         * has run, or while the dialog fragment is paused, does nothing.
         */
        protected void dismissDialog() {
            if ((this.progressDialog != null) && (this.progressDialog.isResumed()))
                this.progressDialog.dismiss();
        }

        /**
         * The intro screen is started first. This screen finishes last, so the user is never left
         * without a screen.
         */
        protected final void onLoggedOut(Void result) {
            LaunchUtils.startFueFromLaunch(BlockedUntilInviteActivity.this);
            dismissDialog();
            BlockedUntilInviteActivity.this.finish();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performLogout((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoggedOut((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background logout starts; onLoggedOut dismisses
            // it.
            this.progressDialog = ProgressDialogFragment.newInstance(false);
            this.progressDialog.show(BlockedUntilInviteActivity.this.getSupportFragmentManager(), null);
        }
    }
}
