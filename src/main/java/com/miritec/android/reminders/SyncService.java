/*
 * Keeps the phone's reminders table in step with the server for one account and circle, handling
 * one intent at a time on IntentService's worker thread. onHandleIntent maps the signed-in user to
 * an account row. It then either removes the one reminder a push names, or sends local changes and
 * pulls the server's list, and finally starts the location check. sendChanges and
 * takeServerReminders share the dirty and deleted flags: the first sends flagged rows, and the
 * second overwrites or removes only rows that are not dirty.
 */
package com.miritec.android.reminders;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.core.SessionManager;
import com.miritec.android.models.gson.ReminderData;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Syncs the reminders of a circle (the one a push names, else the active one): sends what changed
 * on the phone, then takes the server's reminders. A push about a deleted reminder only removes it
 * here. Afterwards the location reminders are checked again.
 */
public class SyncService extends IntentService {
    private static final String TAG = "ReminderSyncService";
    /** The fields sendUpdate sends for a reminder changed on the phone (reminders table columns). */
    private static final Set<Integer> ALL_FIELDS = new HashSet<>(Arrays.asList(4, 6, 7, 8, 10, 11, 12));

    public SyncService() {
        super("ReminderSyncService");
    }

    /**
     * Same as startSync; both only start the service and return at once.
     */
    public static void requestSync(Context context, Bundle extras) {
        startSync(context, extras);
    }

    public static void startSync(Context context, Bundle extras) {
        Intent intent = new Intent(context, SyncService.class);
        // With null extras the intent is bare, and onHandleIntent then falls back to the active
        // circle.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    /** The user's account row; -1 when there is none. */
    public static long lookupAccountId(Context context, String userId) {
        if (userId == null) {
            return -1;
        }
        try (Cursor cursor = context.getContentResolver().query(ReminderContract.UsersTable.CONTENT_URI, new String[]{"_id"},
                "userId=?", new String[]{userId}, null)) {
            // A null cursor or no matching row both give -1; try-with-resources closes the cursor
            // on every path.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    /** The user's account row, made when missing; -1 without a user. */
    public static long getAccountId(Context context, String userId) {
        long id = lookupAccountId(context, userId);
        // A row is inserted only when the lookup found none; the UNIQUE userId column keeps this
        // to one row per user.
        if (id < 0 && userId != null) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            Uri row = context.getContentResolver().insert(ReminderContract.UsersTable.CONTENT_URI, values);
            // The new row's _id is read from the returned URI; a failed insert gives -1.
            id = row == null ? -1 : ContentUris.parseId(row);
        }
        return id;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String userId = SessionManager.getInstance(this).getUserId();
        // Without a signed-in user nothing is synced, and the location check is not started
        // either.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        long accountId = getAccountId(this, userId);
        // A null intent, or one without extras, is treated as an empty bundle, so the reads below
        // take their defaults.
        Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // A push names its circle; otherwise the circle that is active when this runs is used, and
        // that may be null.
        String circleId = extras.getString("sync_reminder_circle_id", CircleManager.getInstance(this).getActiveCircleId());
        if (extras.getBoolean("sync_reminder_deleted", false)) {
            // A deleted-reminder push only removes the local row with that serverId, in any
            // account or circle; nothing is sent or fetched.
            getContentResolver().delete(ReminderContract.RemindersTable.CONTENT_URI, "serverId=?",
                    new String[]{extras.getString("sync_reminder_id")});
        } else if (circleId != null) {
            try {
                // Local changes go out before the server's list is taken, because
                // takeServerReminders removes synced rows missing from that list and skips dirty
                // ones.
                sendChanges(accountId, circleId);
                takeServerReminders(accountId, circleId);
            } catch (ApiException e) {
                // The first ApiException ends both steps; rows not yet reached keep their flags
                // for the next run.
                Logger.warn(TAG, "sync stopped: " + e.getMessage());
            }
        }
        // This runs after every attempt, including a deleted push, no circle or a failed sync.
        ReminderLocationService.startLocationCheck(this);
    }

    private void sendChanges(long accountId, String circleId) throws ApiException {
        // Only this account's rows in this circle that are dirty or marked deleted are read;
        // deleted is appended to the projection so it sits at index 13.
        try (Cursor c = getContentResolver().query(ReminderContract.RemindersTable.CONTENT_URI,
                concat(ReminderContract.REMINDER_PROJECTION, "deleted"), "accountId=? AND circleId=? AND (dirty=1 OR deleted=1)",
                new String[]{"" + accountId, circleId}, null)) {
            while (c != null && c.moveToNext()) {
                ReminderData reminder = new ReminderData(c);
                long rowId = c.getLong(0);
                // A deleted row that never reached the server, having no serverId, is removed
                // locally; one the server has is deleted there, with its row id.
                if (c.getInt(13) == 1) {
                    if (reminder.getServerId() == null) {
                        ReminderData.deleteReminder(this, rowId);
                    } else {
                        ReminderData.sendDelete(this, circleId, reminder.getServerId(), rowId);
                    }
                } else if (reminder.getServerId() == null) {
                    // A dirty row without a serverId is new to the server, so it is created;
                    // otherwise the ALL_FIELDS indexes are sent as an update: title,
                    // startDateTime, repeatOption, locationData, usersToRemind and the two
                    // last-completed columns.
                    reminder.sendCreate(this, circleId, rowId);
                } else {
                    reminder.sendUpdate(this, circleId, rowId, ALL_FIELDS);
                }
            }
        }
    }

    /** Stores the circle's reminders as the server has them; synced ones it no longer has go. */
    private void takeServerReminders(long accountId, String circleId) throws ApiException {
        ContentResolver resolver = getContentResolver();
        Set<String> serverIds = new HashSet<>();
        for (ReminderData reminder : ReminderData.getAllReminders(this, circleId)) {
            // These ids are collected for the second pass, which keeps only the synced rows that
            // the server still returns.
            serverIds.add(reminder.getServerId());
            ContentValues values = new ContentValues();
            values.put("serverId", reminder.getServerId());
            values.put("circleId", circleId);
            values.put("accountId", accountId);
            values.put("creatorId", reminder.getCreatorId());
            values.put("title", reminder.getTitle());
            values.put("createdDateTime", reminder.getCreatedDateTime());
            values.put("startDateTime", reminder.getStartDateTime());
            values.put("repeatOption", reminder.getRepeatOption());
            // The location is stored as the JSON text that ApiClient makes of it, or null.
            values.put("locationData", reminder.getLocationData() == null ? null
                    : ApiClient.getInstance().toJson(reminder.getLocationData()));
            values.put("timeZoneId", reminder.getTimeZone());
            // A missing list is stored as "[]" rather than null.
            values.put("usersToRemind", reminder.getUsersToRemind() == null ? "[]" : reminder.getUsersToRemind().toString());
            values.put("lastCompletedDateTime", reminder.getLastCompletedDateTime());
            values.put("lastCompletedUserId", reminder.getLastCompletedUserId());
            // Rows are matched by account and serverId, not circle, so an existing row is updated
            // in place, its circleId included.
            try (Cursor c = resolver.query(ReminderContract.RemindersTable.CONTENT_URI, new String[]{"_id", "dirty"},
                    "accountId=? AND serverId=?", new String[]{"" + accountId, reminder.getServerId()}, null)) {
                if (c != null && c.moveToFirst()) {
                    // A dirty row holds a change not yet sent, so the server copy is skipped and
                    // the phone's edit stays until it goes out.
                    if (c.getInt(1) == 0) {
                        resolver.update(ContentUris.withAppendedId(ReminderContract.RemindersTable.CONTENT_URI, c.getLong(0)), values, null, null);
                    }
                } else {
                    resolver.insert(ReminderContract.RemindersTable.CONTENT_URI, values);
                }
            }
        }
        // Synced rows the server no longer lists are removed, while rows without a serverId or
        // still dirty stay. For example, if local rows A and B are synced and the server returns
        // only A, B is deleted.
        try (Cursor c = resolver.query(ReminderContract.RemindersTable.CONTENT_URI, new String[]{"_id", "serverId"},
                "accountId=? AND circleId=? AND serverId IS NOT NULL AND dirty=0", new String[]{"" + accountId, circleId}, null)) {
            while (c != null && c.moveToNext()) {
                if (!serverIds.contains(c.getString(1))) {
                    resolver.delete(ContentUris.withAppendedId(ReminderContract.RemindersTable.CONTENT_URI, c.getLong(0)), null, null);
                }
            }
        }
    }

    private static String[] concat(String[] columns, String more) {
        // Makes a copy one longer: the 13 projection columns become 14, with the extra one at
        // index 13, and the input array is left unchanged.
        String[] all = Arrays.copyOf(columns, columns.length + 1);
        all[columns.length] = more;
        return all;
    }
}
