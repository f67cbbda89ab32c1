/*
 * Lists device contacts in a multiple-choice ListView, turns the checked rows into lookup keys and
 * shares the app with them on a background task. The contacts list and the adapter's names are
 * built in one loop, so row i is contact i. On success the task's callback stores the returned
 * ShareAppData and closes the screen with a result; an error shows a toast.
 */
package com.miritec.android.first_user_experience;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.Invite;
import com.miritec.android.core.models.RecommenderContactInfo;
import com.miritec.android.core.models.gson.ShareAppData;
import com.miritec.android.managers.ContactsManager;
import com.miritec.android.premium.ShareToPremiumActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the app with the contacts the user picks. The phone's contacts are listed with the
 * likeliest family first (AndroidContactsDao's ranks); Send shares the app with the picked ones
 * from the active circle, keeps the server's share count in the session and answers, to a caller
 * that asked for a result, whether the shares earned Premium
 * (ShareToPremiumActivity.EXTRA_UPGRADED_TO_PREMIUM).
 */
public class ShareRecommenderActivity extends NewBaseFragmentActivity {
    /**
     * Kept in the same order as the rows of contactsList, because pickedLookupKeys reads it by row
     * position.
     */
    private final List<RecommenderContactInfo> contacts = new ArrayList<>();
    private ListView contactsList;

    public static void start(Activity activity) {
        // With a plain start, the result set on success goes to no caller.
        activity.startActivity(new Intent(activity, ShareRecommenderActivity.class));
    }

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ShareRecommenderActivity.class), requestCode);
    }

    @Override
    public int getLayout() {
        return R.layout.share_recommender;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.drawer_item_share);

        contacts.addAll(ContactsManager.load(this));
        List<String> names = new ArrayList<>();
        for (RecommenderContactInfo contact : contacts) {
            names.add(contact.name);
        }
        contactsList = (ListView) findViewById(R.id.contacts_list);
        // Multiple-choice rows show a check mark, and the checked rows are read only when Send is
        // pressed.
        contactsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        Button sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setText(R.string.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picks are read at press time, so each new task carries the selection of that
                // moment.
                new ShareTask(pickedLookupKeys()).execute();
            }
        });
    }

    private String[] pickedLookupKeys() {
        SparseBooleanArray checked = contactsList.getCheckedItemPositions();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            // getCheckedItemPositions is null when the list has no choice mode set, and then
            // nothing counts as picked. With rows 0 and 2 checked, the keys of contacts 0 and 2
            // are returned; with none checked, an empty array is still sent.
            if (checked != null && checked.get(i)) {
                keys.add(contacts.get(i).lookupKey);
            }
        }
        return keys.toArray(new String[0]);
    }

    private void onShared(ShareAppData data) {
        SessionManager.getInstance(this).saveShareAppData(data);
        // aIsPremium goes back under EXTRA_UPGRADED_TO_PREMIUM after the share data is saved, so
        // the caller and the session agree.
        setResult(RESULT_OK, new Intent().putExtra(ShareToPremiumActivity.EXTRA_UPGRADED_TO_PREMIUM, data.aIsPremium));
        finish();
    }

    /** Shares the app with the contacts of these lookup keys; the result is ShareAppData or the error. */
    private class ShareTask extends BackgroundTask<Void, Object> {
        private final String[] lookupKeys;

        ShareTask(String[] lookupKeys) {
            // shareCallback is a field initialised when the activity is built, before any click,
            // so it is already set here.
            super(ShareRecommenderActivity.this, true, shareCallback);
            this.lookupKeys = lookupKeys;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Runs off the main thread, and the user and active circle are read when the task
                // runs, not when Send was pressed.
                return Invite.sendShareInvites(ShareRecommenderActivity.this,
                        SessionManager.getInstance(ShareRecommenderActivity.this).getUserId(),
                        CircleManager.getInstance(ShareRecommenderActivity.this).getActiveCircleId(), lookupKeys);
            } catch (ApiException e) {
                return e;
            }
        }
    }

    private final BackgroundTask.BackgroundTaskCallback<Object> shareCallback = new BackgroundTask.BackgroundTaskCallback<Object>() {
        @Override
        public void onBackgroundTaskResult(Object result) {
            onShared((ShareAppData) result);
        }

        @Override
        public void onBackgroundTaskError(Exception error) {
            // The screen stays open after the toast, so the user can pick contacts again and
            // resend.
            Toast.makeText(ShareRecommenderActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onBackgroundTaskCancelled() {
        }
    };
}
