/*
 * Loads a reminder from the reminders content provider by row id or server id, lets its title be
 * edited and saved, and lets an existing reminder be marked done on a background thread. A save
 * writes through ReminderData and then asks SyncService to sync the circle; both actions finish
 * the screen. The circle id from the intent is replaced by the loaded reminder's own, so saves and
 * syncs go to the circle the reminder belongs to.
 */
package com.miritec.android.reminders;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.models.gson.ReminderData;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * One reminder of a circle, found by its row on the phone or its id on the server (a push names
 * that): its title can be changed, and it can be marked done. Without a reminder, a new one is
 * made for the user.
 */
public class EditReminderActivity extends NewBaseFragmentActivity {
    private static final String EXTRA_REMINDER_ID = "EXTRA_REMINDER_ID";
    private static final String EXTRA_SERVER_ID = "EXTRA_SERVER_ID";
    private static final String EXTRA_CIRCLE_ID = "EXTRA_CIRCLE_ID";

    private EditText title;
    private ReminderData reminder;
    private long rowId = -1;
    private String circleId;

    public static Intent createIntentForReminderId(Context context, String reminderId, String circleId) {
        return new Intent(context, EditReminderActivity.class).putExtra(EXTRA_REMINDER_ID, reminderId)
                .putExtra(EXTRA_CIRCLE_ID, circleId);
    }

    public static Intent createIntentForServerId(Context context, String serverId, String circleId) {
        return new Intent(context, EditReminderActivity.class).putExtra(EXTRA_SERVER_ID, serverId)
                .putExtra(EXTRA_CIRCLE_ID, circleId);
    }

    /** The reminder a push names by its server id. */
    public static Intent createIntent(Context context, String serverId, String circleId) {
        // Builds the same intent as createIntentForServerId.
        return createIntentForServerId(context, serverId, circleId);
    }

    @Override
    public int getLayout() {
        return R.layout.edit_reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        circleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);
        title = (EditText) findViewById(R.id.reminder_title);
        // A row id wins when both extras are set; otherwise the server id is looked up.
        String where = getIntent().getStringExtra(EXTRA_REMINDER_ID) != null ? "_id=?" : "serverId=?";
        String id = getIntent().getStringExtra(EXTRA_REMINDER_ID) != null ? getIntent().getStringExtra(EXTRA_REMINDER_ID)
                : getIntent().getStringExtra(EXTRA_SERVER_ID);
        // With neither extra, as when a null row id is passed, no query runs and the screen
        // creates a new reminder.
        if (id != null) {
            try (Cursor c = getContentResolver().query(ReminderContract.RemindersTable.CONTENT_URI,
                    ReminderContract.REMINDER_PROJECTION, where, new String[]{id}, null)) {
                if (c != null && c.moveToFirst()) {
                    reminder = new ReminderData(c);
                    // The row id is read from the projection's first column and kept for
                    // saveUpdate and markDone.
                    rowId = c.getLong(0);
                    circleId = reminder.getCircleId();
                    title.setText(reminder.getTitle());
                }
            }
        }
        // Done is offered only for a loaded reminder, so markDone always has a reminder and a row
        // id.
        findViewById(R.id.reminder_done).setVisibility(reminder != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.reminder_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markDone();
            }
        });
    }

    final void save() {
        String text = title.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            // A blank or all-space title is refused before anything is written.
            title.setError(getString(R.string.reminder_title_required));
            return;
        }
        String userId = SessionManager.getInstance(this).getUserId();
        if (reminder == null) {
            ReminderData created = new ReminderData();
            created.setTitle(text);
            // The reminder starts now, in whole seconds since the epoch, in the phone's time zone,
            // and reminds only the user.
            created.setStartDateTime(System.currentTimeMillis() / 1000L);
            created.setTimeZone(TimeZone.getDefault().getID());
            created.setUsersToRemind(new JSONArray(Collections.singletonList(userId)));
            created.saveCreate(this, circleId, userId);
            ReminderData.saveReminderCreated(this, circleId);
        } else {
            reminder.setTitle(text);
            // Only the title is changed on an existing reminder.
            reminder.saveUpdate(this, rowId, Collections.singleton(4));
        }
        Bundle extras = new Bundle();
        extras.putString("sync_reminder_circle_id", circleId);
        // The sync is scoped by the circle id, which is the loaded reminder's circle when one was
        // found.
        SyncService.requestSync(this, extras);
        finish();
    }

    final void markDone() {
        final String userId = SessionManager.getInstance(this).getUserId();
        // The application context is captured because the task can finish after the activity is
        // gone.
        final Context context = getApplicationContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ReminderData.markCompleted(context, circleId, rowId, reminder.getServerId(), userId);
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // The change is announced and the screen closed whatever markCompleted returned.
                context.getContentResolver().notifyChange(
                        ContentUris.withAppendedId(ReminderContract.RemindersTable.CONTENT_URI, rowId), null);
                finish();
            }
        }.execute();
    }
}
