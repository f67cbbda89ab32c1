/*
 * Models a reminder and moves it between three forms: a row in the local reminders content
 * provider, the JSON used by the reminders REST server, and a per-circle "has created" flag in
 * shared preferences. Local writes set the row's dirty column to 1, and a successful server call
 * sets it back to 0. To create a reminder, saveCreate inserts a dirty row and returns its row id,
 * and sendCreate then posts the reminder and writes the server id into that same row. To edit one,
 * saveUpdate and then sendUpdate take the same set of field codes, which are the table column
 * indexes read by the Cursor constructor.
 */
package com.miritec.android.models.gson;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.reminders.RecurrenceConverter;
import com.miritec.android.reminders.ReminderContract;
import com.miritec.android.reminders.SyncService;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reminder data model class that also handles the communication with the server. */
public class ReminderData
{
    private static final String TAG = "ReminderData";

    /**
     * Formatted with the circle id only; used for listing a circle's reminders (GET) and for
     * creating one (POST).
     */
    public static final String REMINDERS_URL_PATH = "https://api.reminders.example/v3/circles/%s/reminders";
    /**
     * Formatted with the circle id and then the server-side reminder id, never the local row id;
     * used for single GET, PUT and DELETE.
     */
    public static final String REMINDERS_URL_PATH_WITH_ID = "https://api.reminders.example/v3/circles/%s/reminders/%s";

    /**
     * Keys of the server JSON, used both to parse responses and to build request bodies, so a
     * rename changes both directions; this key holds the whole location object.
     */
    public static final String JSON_TAG_LOCATION_NAME = "location";
    public static final String JSON_TAG_CREATOR_USER_ID = "creatorUserId";
    public static final String JSON_TAG_CREATED_DATE_TIME = "createdDateTime";
    public static final String JSON_TAG_ID = "id";
    public static final String JSON_TAG_START_DATE_TIME = "startDateTime";
    public static final String JSON_TAG_REMINDER = "reminder";
    public static final String JSON_TAG_REMINDERS = "reminders";
    public static final String JSON_TAG_CIRCLE_ID = "circleId";
    /**
     * The server's recurrence value is converted to and from the int repeatOption by
     * RecurrenceConverter.
     */
    public static final String JSON_TAG_REPEAT_INTERVAL = "recurrence";
    public static final String JSON_TAG_TIME_ZONE = "timeZone";
    public static final String JSON_TAG_USERS_TO_REMIND = "usersToRemind";
    public static final String JSON_TAG_TITLE = "title";
    public static final String JSON_TAG_LAST_COMPLETED_DATE_TIME = "lastCompletedDateTime";
    public static final String JSON_TAG_LAST_COMPLETED_USER_ID = "lastCompletedUserId";

    public static final String JSON_TAG_REPEAT_EVERY_DAY = "daily";
    public static final String JSON_TAG_REPEAT_EVERY_WEEK = "weekly";
    public static final String JSON_TAG_REPEAT_EVERY_WEEKDAY = "weekdays";
    public static final String JSON_TAG_REPEAT_EVERY_MONTH = "monthly";
    public static final String JSON_TAG_REPEAT_EVERY_YEAR = "yearly";

    /**
     * Transition codes for setLocationData(double, double, int): TRANSITION_EXIT gives the alert
     * "leaving", and this value or any other int gives "arriving".
     */
    public static final int TRANSITION_ENTER = 1;
    public static final int TRANSITION_EXIT = 2;

    /**
     * Name of the shared-preferences file that holds one boolean per circle id, written by
     * saveReminderCreated and read by hasCreatedReminders.
     */
    private static final String PREFERENCES_USAGE = "com.miritec.android.models.gson.ReminderDataUsage";


    /**
     * Server-side id, null until it is parsed from a response or set by sendCreate; the local row
     * id is never stored here and is passed to methods as a separate long.
     */
    private String id;
    private String title;
    private String creatorId;
    /**
     * Boxed Longs so that a missing or JSON-null time stays null instead of becoming 0; times
     * written by this class itself are Unix seconds.
     */
    private Long createdDateTime;
    private Long startDateTime;
    private ReminderLocation locationData;
    /**
     * Kept as the raw JSONArray, stored in the database as its toString() text and sent to the
     * server unchanged.
     */
    private JSONArray usersToRemind;
    private String timeZone;
    private String circleId;
    /**
     * Becomes 0 when the server JSON has no recurrence or a null one, and when the default
     * constructor is used.
     */
    private int repeatOption;
    private Long lastCompletedDateTime;
    private String lastCompletedUserId;

    /** Default constructor. */
    public ReminderData() {
    }

    /**
     * Constructor that builds a reminder data object from the provided cursor.
     *
     * @param cursor
     */
    public ReminderData(Cursor cursor) {
        // Column indexes are fixed: 1 id, 2 circle, 3 creator, 4 title, 5 created, 6 start, 7
        // repeat, 8 location, 9 time zone, 10 users, 11 and 12 last completion; column 0 is not
        // read. saveUpdate and sendUpdate use these same numbers as field codes.
        id = cursor.getString(1);
        title = cursor.getString(4);
        creatorId = cursor.getString(3);
        // isNull is checked first so that an SQL NULL stays a null Long rather than whatever
        // getLong yields for it.
        createdDateTime = cursor.isNull(5) ? null : cursor.getLong(5);
        startDateTime = cursor.isNull(6) ? null : cursor.getLong(6);
        repeatOption = cursor.getInt(7);
        // The location column holds JSON text, the same form saveCreate and saveUpdate write, and
        // ApiClient's instance turns it back into a ReminderLocation.
        String locationStr = cursor.getString(8);
        if (locationStr != null) {
            locationData = ApiClient.getInstance().fromJson(locationStr, ReminderLocation.class);
        } else {
            locationData = null;
        }
        timeZone = cursor.getString(9);
        // If the stored text is not a valid JSON array, only an error is logged and usersToRemind
        // keeps its default of null.
        try {
            usersToRemind = new JSONArray(cursor.getString(10));
        } catch (JSONException e) {
            Logger.error(TAG, "Exception in converting string to json array!");
        }
        lastCompletedDateTime = !cursor.isNull(11)? cursor.getLong(11) : null;
        lastCompletedUserId = cursor.getString(12);
        circleId = cursor.getString(2);
    }

    /**
     * Deletes the reminder in the local database.
     *
     * @param context
     * @param reminderId  local database row id
     * @return true if successful
     */
    public static boolean deleteReminder(Context context, long reminderId) throws ApiException
    {
        // Removes the row outright and does not contact the server; sendDelete calls this only
        // after the server has confirmed the delete.
        boolean result = true;
        final ContentResolver resolver = context.getContentResolver();
        final Uri reminderUri = ContentUris.withAppendedId(
                ReminderContract.RemindersTable.CONTENT_URI, reminderId);
        int count = resolver.delete(reminderUri, null, null);
        // Success means exactly one row was deleted; zero rows, such as an unknown id, returns
        // false, and observers are notified only when the delete succeeded.
        if (count != 1) {
            Logger.error(TAG, "Reminder delete failed for row: " + reminderId);
            result = false;
        } else {
            resolver.notifyChange(reminderUri, null);
        }
        return result;
    }

    /**
     * Retrieves all of the reminders for the circleId on the server and returns
     * a list of populated ReminderData objects.
     * <p/>
     * Note: Does not persist anything in the local database.
     *
     * @param context
     * @return a list of reminders
     */
    public static List<ReminderData> getAllReminders(Context context, String circleId)
            throws ApiException
    {
        final List<ReminderData> remindersAll = new ArrayList<ReminderData>();
        // No extra headers are sent; the empty map is passed only because ApiClient.get requires
        // one.
        final HashMap<String, String> headers = new HashMap<String, String>();
        final String url = String.format(REMINDERS_URL_PATH, circleId);
        Logger.debug(TAG, "GET: " + url);
        final HttpClient.ApiResponse response;
        try {
            response = ApiClient.get(context, url, headers);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        // Any status that HttpStatus.isSuccess rejects becomes an ApiException carrying the
        // server's status and message, so callers never receive a partial list for a failed
        // request.
        if (!HttpStatus.isSuccess(response.status)) {
            throw new ApiException(response.status, response.message);
        }
        JSONArray remindersJson;
        try {
            remindersJson = response.json.getJSONArray(JSON_TAG_REMINDERS);
        } catch (JSONException e) {
            Logger.error(TAG, "JSON parsing error when getting all reminders "
                    + e.getLocalizedMessage());

            throw new ApiException(context, e);
        }
        // An entry whose fields fail to parse is logged and skipped, and the remaining entries
        // still load. A missing "reminders" array fails the whole call with a ApiException.
        for (int j = 0; j < remindersJson.length(); j++) {
            final String id;
            final String title;
            final String creatorId;
            final Long createdDateTime;
            final Long startDateTime;
            final int repeatOption;
            final JSONObject locationData;
            final JSONArray usersToRemind;
            final String timeZone;
            final Long lastCompletedDateTime;
            final String lastCompletedUserId;
            final String reminderCircleId;
            try {
                JSONObject jsonObject = (JSONObject)remindersJson.get(j);
                id = jsonObject.getString(JSON_TAG_ID);
                title = jsonObject.getString(JSON_TAG_TITLE);
                // isNull is true both for an absent key and for JSON null, so optional fields
                // become null instead of throwing; id, title and circleId use getString, so if any
                // of them is missing the entry is skipped.
                creatorId = jsonObject.isNull(JSON_TAG_CREATOR_USER_ID) ? null : jsonObject.getString(JSON_TAG_CREATOR_USER_ID);
                createdDateTime = jsonObject.isNull(JSON_TAG_CREATED_DATE_TIME) ? null : jsonObject.getLong(JSON_TAG_CREATED_DATE_TIME);
                startDateTime = jsonObject.isNull(JSON_TAG_START_DATE_TIME) ? null : jsonObject.getLong(JSON_TAG_START_DATE_TIME);
                // With no recurrence the option is 0; otherwise the string is mapped by
                // RecurrenceConverter.parseRecurrence.
                repeatOption = jsonObject.isNull(JSON_TAG_REPEAT_INTERVAL) ? 0 : RecurrenceConverter.parseRecurrence(jsonObject.getString(JSON_TAG_REPEAT_INTERVAL));
                // optJSONObject returns null when the key is absent or its value is not an object,
                // so the location can never cause an entry to be skipped.
                locationData = jsonObject.optJSONObject(JSON_TAG_LOCATION_NAME);
                timeZone = jsonObject.isNull(JSON_TAG_TIME_ZONE)? null : jsonObject.getString(JSON_TAG_TIME_ZONE);
                usersToRemind = jsonObject.isNull(JSON_TAG_USERS_TO_REMIND) ? null : jsonObject.getJSONArray(JSON_TAG_USERS_TO_REMIND);
                lastCompletedDateTime = jsonObject.isNull(JSON_TAG_LAST_COMPLETED_DATE_TIME)? null : jsonObject.getLong(JSON_TAG_LAST_COMPLETED_DATE_TIME);
                lastCompletedUserId = jsonObject.isNull(JSON_TAG_LAST_COMPLETED_USER_ID)? null : jsonObject.getString(JSON_TAG_LAST_COMPLETED_USER_ID);
                reminderCircleId = jsonObject.getString(JSON_TAG_CIRCLE_ID);
            } catch (JSONException e) {
                Logger.error(TAG, "JSON parsing error when reading an reminder "
                        + e.getLocalizedMessage());
                continue;
            }
            // The location JSONObject goes through setLocationData(JSONObject), which converts it
            // into a ReminderLocation.
            final ReminderData reminderData = new ReminderData();
            reminderData.setServerId(id);
            reminderData.setTitle(title);
            reminderData.setCreatorId(creatorId);
            reminderData.setCreatedDateTime(createdDateTime);
            reminderData.setStartDateTime(startDateTime);
            reminderData.setRepeatOption(repeatOption);
            reminderData.setLocationData(locationData);
            reminderData.setTimeZone(timeZone);
            reminderData.setUsersToRemind(usersToRemind);
            reminderData.setLastCompletedDateTime(lastCompletedDateTime);
            reminderData.setLastCompletedUserId(lastCompletedUserId);
            reminderData.setCircleId(reminderCircleId);
            remindersAll.add(reminderData);
        }
        return remindersAll;
    }

    /**
     * Retrieves the reminder from the specified circle and if all went well,
     * then returns a populated ReminderData object.
     * <p/>
     * Note: Does not persist anything in the local database.
     *
     * @param context
     * @return the reminder, or null if it could not be parsed
     */
    public static ReminderData getReminder(Context context, String circleId, String reminderId)
            throws ApiException
    {
        final ReminderData reminderData = new ReminderData();
        final HashMap<String, String> headers = new HashMap<String, String>();
        final String url = String.format(REMINDERS_URL_PATH_WITH_ID, circleId, reminderId);
        Logger.debug(TAG, "GET: " + url);
        final HttpClient.ApiResponse response;
        try {
            response = ApiClient.get(context, url, headers);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        if (!HttpStatus.isSuccess(response.status)) {
            throw new ApiException(response.status, response.message);
        }
        // A response without a "reminder" object throws an ApiException, but a reminder whose
        // required fields fail to parse returns null below, so callers have to handle both
        // outcomes.
        JSONObject jsonObject;
        try {
            jsonObject = response.json.getJSONObject(JSON_TAG_REMINDER);
        } catch (JSONException e) {
            Logger.error(TAG, "JSON parsing error when getting a reminder "
                    + e.getLocalizedMessage());
            throw new ApiException(context, e);
        }
        final String id;
        final String title;
        final String creatorId;
        final Long createdDateTime;
        final Long startDateTime;
        final int repeatOption;
        final JSONObject locationData;
        final JSONArray usersToRemind;
        final String timeZone;
        final Long lastCompletedDateTime;
        final String lastCompletedUserId;
        final String reminderCircleId;
        try {
            id = jsonObject.getString(JSON_TAG_ID);
            title = jsonObject.getString(JSON_TAG_TITLE);
            creatorId = jsonObject.isNull(JSON_TAG_CREATOR_USER_ID) ? null : jsonObject.getString(JSON_TAG_CREATOR_USER_ID);
            createdDateTime = jsonObject.isNull(JSON_TAG_CREATED_DATE_TIME) ? null : jsonObject.getLong(JSON_TAG_CREATED_DATE_TIME);
            startDateTime = jsonObject.isNull(JSON_TAG_START_DATE_TIME) ? null : jsonObject.getLong(JSON_TAG_START_DATE_TIME);
            repeatOption = jsonObject.isNull(JSON_TAG_REPEAT_INTERVAL) ? 0 : RecurrenceConverter.parseRecurrence(jsonObject.getString(JSON_TAG_REPEAT_INTERVAL));
            locationData = jsonObject.optJSONObject(JSON_TAG_LOCATION_NAME);
            timeZone = jsonObject.isNull(JSON_TAG_TIME_ZONE)? null : jsonObject.getString(JSON_TAG_TIME_ZONE);
            usersToRemind = jsonObject.isNull(JSON_TAG_USERS_TO_REMIND) ? null : jsonObject.getJSONArray(JSON_TAG_USERS_TO_REMIND);
            lastCompletedDateTime = jsonObject.isNull(JSON_TAG_LAST_COMPLETED_DATE_TIME)? null : jsonObject.getLong(JSON_TAG_LAST_COMPLETED_DATE_TIME);
            lastCompletedUserId = jsonObject.isNull(JSON_TAG_LAST_COMPLETED_USER_ID)? null : jsonObject.getString(JSON_TAG_LAST_COMPLETED_USER_ID);
            reminderCircleId = jsonObject.getString(JSON_TAG_CIRCLE_ID);
        } catch (JSONException e) {
            Logger.error(TAG, "JSON parsing error when reading an reminder "
                    + e.getLocalizedMessage());
            // Unlike getAllReminders, which skips a bad entry, this single-item read reports a
            // parse failure as a null result.
            return null;
        }
        reminderData.setServerId(id);
        reminderData.setTitle(title);
        reminderData.setCreatorId(creatorId);
        reminderData.setCreatedDateTime(createdDateTime);
        reminderData.setStartDateTime(startDateTime);
        reminderData.setRepeatOption(repeatOption);
        reminderData.setLocationData(locationData);
        reminderData.setTimeZone(timeZone);
        reminderData.setUsersToRemind(usersToRemind);
        reminderData.setLastCompletedDateTime(lastCompletedDateTime);
        reminderData.setLastCompletedUserId(lastCompletedUserId);
        reminderData.setCircleId(reminderCircleId);
        return reminderData;
    }

    /**
     * Checks to see if the user has created any reminders for a given circle.
     * @param context
     * @param circleId to check if user created any reminders for
     * @return true if a reminder was created for the circle
     */
    public static boolean hasCreatedReminders(Context context, String circleId){
        // Opens the same file with the same mode as saveReminderCreated; the key is the circle id,
        // and a circle that was never flagged reads as false.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_USAGE,
                Context.MODE_MULTI_PROCESS);
        return preferences.getBoolean(circleId, false);
    }

    /**
     * Updates the reminder object in the local database with the completed state and
     * sends an update to the platform.
     */
    public static boolean markCompleted(Context context, String circleId, long reminderId,
            String serverId, String userId) {
        // Only codes 11 and 12 are used, so saveUpdate and sendUpdate touch nothing but the
        // completion columns and JSON keys.
        final Set<Integer> updateFields = new HashSet<Integer>();
        // column indices of lastCompletedDateTime and lastCompletedUserId
        updateFields.add(11);
        updateFields.add(12);

        // The fresh object carries only the server id and the completion fields; the null title,
        // users and the other fields are never read, because the update set limits what both save
        // methods look at.
        final ReminderData reminderData = new ReminderData();
        reminderData.setServerId(serverId);
        // Stored as Unix seconds; for example 1700000000500 ms / 1000 gives 1700000000, since
        // integer division drops the milliseconds.
        reminderData.setLastCompletedDateTime(System.currentTimeMillis() / 1000L);
        reminderData.setLastCompletedUserId(userId);

        // The local write happens first and sets dirty to 1; the server is contacted only if that
        // write succeeded.
        boolean result = reminderData.saveUpdate(context, reminderId, updateFields);
        if (!result) {
            Logger.error(TAG, "Mark Complete: failed for reminder: " + reminderId);
            result = false;
        } else {
            try {
                // If sendUpdate throws, this assignment is skipped and result keeps the true from
                // saveUpdate, so the method returns true while the row stays dirty.
                result = reminderData.sendUpdate(context, circleId, reminderId, updateFields);
            } catch (ApiException e) {
                Logger.error(TAG, "Mark Complete: Exception in sending update to platform: "
                        + e.toString());
            }
            if (!result) {
                Logger.error(TAG, "Mark Complete: Saving reminder update in the platform failed.");
            }
        }
        return result;
    }

    /**
     * Updates the local database to set the reminder as deleted.
     *
     * @param context
     * @param reminderId local database id
     * @return true if successful
     */
    public static boolean markDeleted(Context context, long reminderId)
    {
        // Soft delete: only the deleted column is set to 1. The row stays in place, dirty is not
        // touched, no change notification is sent and the server is not contacted.
        boolean result = true;
        final ContentValues values = new ContentValues();
        values.put("deleted", 1);

        final ContentResolver resolver = context.getContentResolver();
        final Uri reminderUri = ContentUris.withAppendedId(
                ReminderContract.RemindersTable.CONTENT_URI, reminderId);
        // Like the other local writes, success requires exactly one affected row.
        final int count = resolver.update(reminderUri, values, null, null);
        if (count != 1) {
            Logger.error(TAG, "Reminder update DELETED failed for row: " + reminderId);
            result = false;
        }
        return result;
    }
    
    /**
     * Saves the reminder created flag to the preferences file for the specified circle
     * 
     * @param context
     * @param circleId to save under
     */
    public static void saveReminderCreated(Context context, String circleId){
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_USAGE,
                Context.MODE_MULTI_PROCESS);
        // apply() writes to disk in the background, but the new value is visible at once to
        // hasCreatedReminders in the same process.
        preferences.edit().putBoolean(circleId, true).apply();
    }

    /**
     * Deletes the reminder on the server and, if successful, from the local database
     * via {@link #deleteReminder}.
     *
     * @param context
     * @param circleId
     * @param reminderId server id of the reminder
     * @param reminderRowId local database row id
     * @return true if successful
     */
    public static boolean sendDelete(Context context, String circleId, String reminderId,
            long reminderRowId) throws ApiException
    {
        boolean result = false;
        final String url = String.format(REMINDERS_URL_PATH_WITH_ID, circleId, reminderId);
        Logger.debug(TAG, "DELETE: " + url);
        final HttpClient.ApiResponse response;
        try {
            response = ApiClient.delete(context, url);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        // Only 200 and 204 count as success. Any other status, including other 2xx codes, is
        // logged and returns false without an exception, unlike the other server calls here.
        if (response.status == HttpStatus.OK || response.status == HttpStatus.NO_CONTENT) {
            // The local row is removed only after the server confirms, and the return value is
            // then whatever deleteReminder reports.
            result = deleteReminder(context, reminderRowId);
        } else {
            Logger.error(TAG, "Delete reminder unsuccessful.");
        }
        return result;
    }

    public String getCircleId() {
        return circleId;
    }

    public Long getCreatedDateTime() {
        return createdDateTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public Long getLastCompletedDateTime() {
        return lastCompletedDateTime;
    }

    public String getLastCompletedUserId() {
        return lastCompletedUserId;
    }

    public ReminderLocation getLocationData() {
        return locationData;
    }

    /**
     * Widens the stored int to long; the value is unchanged.
     */
    public long getRepeatOption() {
        return repeatOption;
    }

    public String getServerId() {
        return id;
    }

    public Long getStartDateTime() {
        return startDateTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTitle() {
        return title;
    }

    public JSONArray getUsersToRemind() {
        return usersToRemind;
    }

    /**
     * Saves this reminder object into the local database and returns a row id if
     * the new reminder could be created in the database.
     *
     * @param context
     * @param userId
     * @return row id of the newly creation record in the reminders database
     */
    public long saveCreate(Context context, String circleId, String userId)
    {
        // A negative account id stops the method before any insert and returns -1, the same value
        // used for a failed insert.
        final long accountId = SyncService.lookupAccountId(context, userId);
        if (accountId < 0) {
            Logger.error(TAG, "Lookup for a valid account id failed! "
                    + "Failed to create a new reminder return.");
            return -1;
        }
        final ContentValues values = new ContentValues();
        // The new row starts dirty because it is not on the server yet; sendCreate clears the flag
        // once the server has accepted it.
        values.put("dirty", 1);
        values.put("title", title);
        values.put("startDateTime", startDateTime);
        // Only 0 to 5 are written; for example a repeatOption of 6 or -1 leaves the column out of
        // the insert altogether.
        if(repeatOption >= 0 && repeatOption<6)
            values.put("repeatOption", repeatOption);
        // The location is serialized with ApiClient's JSON instance, the same text the Cursor
        // constructor reads back.
        final String locationString = null != locationData ?
                ApiClient.getInstance().toJson(locationData) : null;
        values.put("locationData", locationString);
        values.put("timeZoneId", timeZone);
        values.put("usersToRemind",usersToRemind.toString());
        // creatorId and circleId are taken from the arguments, not from this object's fields, so
        // values set through setCreatorId or setCircleId are ignored here.
        values.put("creatorId", userId);
        values.put("accountId", accountId);
        values.put("circleId", circleId);
        // Local creation time in Unix seconds; sendCreate later replaces it with the server's
        // createdDateTime.
        values.put("createdDateTime", System.currentTimeMillis() / 1000L);
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = resolver.insert(ReminderContract.RemindersTable.CONTENT_URI, values);
        if (uri == null) {
            Logger.error(TAG, "Failed to create a new reminder!");
            return -1;
        }
        // parseId reads the trailing numeric segment of the returned URI; this row id is the
        // reminderRowId that sendCreate expects.
        return ContentUris.parseId(uri);
    }

    /**
     * Updates the reminder in the local database but does not send any data to
     * the server. For the server update, call
     * {@link #sendUpdate}.
     *
     * @param context
     * @param reminderId
     * @param updatedFields
     * @return true if successful
     */
    public boolean saveUpdate(Context context, long reminderId, Set<Integer> updatedFields) {
        boolean result = true;
        if (updatedFields.size() < 0) {
            return false;
        }
        // Only the columns whose codes are in the set go into the update, so columns that are not
        // listed keep their stored values.
        final ContentValues values = new ContentValues();
        // fields are identified by their column index in the reminders table
        for (Iterator<Integer> it = updatedFields.iterator(); it.hasNext(); ) {
            // Codes are the column indexes read by the Cursor constructor; any other code, such as
            // 2, 5 or 9, matches no case and is ignored.
            switch (it.next()) {
                case 4: {
                    values.put("title", title);
                    break;
                }
                case 6: {
                    values.put("startDateTime", startDateTime);
                    break;
                }
                case 8: {
                    final String locationString = null != locationData ?
                            ApiClient.getInstance().toJson(locationData) : null;
                    values.put("locationData", locationString);
                    break;
                }
                case 10: {
                    values.put("usersToRemind", usersToRemind. toString());
                    break;
                }
                case 7: {
                    values.put("repeatOption", repeatOption);
                    break;
                }
                case 11: {
                    values.put("lastCompletedDateTime", lastCompletedDateTime);
                    break;
                }
                case 12: {
                    values.put("lastCompletedUserId", lastCompletedUserId);
                    break;
                }
            }
        }
        // Dirty is set on every call, so even a set with no known code still marks the row as
        // needing a server update.
        values.put("dirty", 1);
        final Uri reminderUri = ContentUris.withAppendedId(
                ReminderContract.RemindersTable.CONTENT_URI, reminderId);
        // Success requires exactly one updated row; an unknown row id returns false.
        final int count = context.getContentResolver().update(reminderUri, values, null, null);
        if (count != 1) {
            Logger.error(TAG, "Reminder update failed for row: " + reminderId);
            result = false;
        }
        return result;
    }

    /**
     * Creates the reminder on the server and stores the returned server id and
     * creation time in the existing local database row.
     *
     * @parm context
     * @throws ApiException
     */
    public void sendCreate(Context context, String circleId, long reminderRowId)
            throws ApiException
    {
        if (TextUtils.isEmpty(title)) {
        }
        if (TextUtils.isEmpty(timeZone)) {
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            // org.json's put drops the key when the value is null, so a null title, start time or
            // time zone is left out of the body rather than sent as null.
            jsonObject.put(JSON_TAG_TITLE, title);
            jsonObject.put(JSON_TAG_START_DATE_TIME, startDateTime);
            if(null != locationData) {
                // The location is serialized and parsed back into a JSONObject so that it nests as
                // an object instead of being sent as a quoted string.
                JSONObject temp = new JSONObject(ApiClient.getInstance().toJson(locationData));
                jsonObject.put(JSON_TAG_LOCATION_NAME, temp);
            }
            jsonObject.put(JSON_TAG_USERS_TO_REMIND, usersToRemind);
            // A negative repeatOption leaves recurrence out of the body; when formatRecurrence
            // returns null, an explicit JSON null is sent instead.
            if(repeatOption >= 0) {
                Object recurrence = RecurrenceConverter.formatRecurrence(repeatOption);
                jsonObject.put(JSON_TAG_REPEAT_INTERVAL, recurrence == null ? JSONObject.NULL : recurrence);
            }
            jsonObject.put(JSON_TAG_TIME_ZONE, timeZone);
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException " + e.toString());
            throw new ApiException(context, e);
        }
        final String url = String.format(REMINDERS_URL_PATH, circleId);
        Logger.debug(TAG, "POST: " + url);
        final HttpClient.ApiResponse response;
        try {
            response = ApiClient.post(context, url, jsonObject);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        // A failed POST throws before anything local changes, so the row created by saveCreate
        // stays dirty and has no server id.
        if (!HttpStatus.isSuccess(response.status)) {
            throw new ApiException(response.status, response.message);
        }
        try {
            // The server's id and creation time overwrite this object's fields before the local
            // row is written; a response missing either one throws.
            final JSONObject jsonReminder = response.json.getJSONObject(JSON_TAG_REMINDER);
            id = jsonReminder.getString(JSON_TAG_ID);
            createdDateTime = jsonReminder.getLong(JSON_TAG_CREATED_DATE_TIME);
        } catch (JSONException e) {
            Logger.error(TAG, "Exception parsing server response: " + e.toString());
            throw new ApiException(context, e);
        }
        // Clears dirty and stores the server id on the row that saveCreate inserted, so
        // reminderRowId must be that row.
        final ContentValues values = new ContentValues();
        values.put("dirty", 0);
        values.put("serverId", id);
        values.put("createdDateTime", createdDateTime);
        final ContentResolver resolver = context.getContentResolver();
        final Uri reminderUri =
                ContentUris.withAppendedId(ReminderContract.RemindersTable.CONTENT_URI,
                        reminderRowId);
        final int count = resolver.update(reminderUri, values, null, null);
        // A row-count mismatch is only logged and the method returns normally, so callers cannot
        // tell it happened; observers are notified only on success.
        if (count != 1) {
            Logger.error(TAG, "Error updating reminderId!");
        } else {
            resolver.notifyChange(reminderUri, null);
        }
        return;
    }

    /**
     * Sends the updates to the server and, if successful, clears the dirty flag
     * of the reminder in the local database.
     *
     * @param context
     * @param updatedFields
     * @return true if successful
     * @throws ApiException
     */
    public boolean sendUpdate(Context context, String circleId, long reminderId,
            Set<Integer> updatedFields) throws ApiException
    {
        boolean result = true;
        if (updatedFields.size() < 0) {
            return false;
        }
        // The PUT URL is built from the server id, so a reminder that has not been created on the
        // server returns false before any request is sent.
        if (TextUtils.isEmpty(id)) {
            Logger.error(TAG, "Error! Unable to send update, because the server id for the reminder "
                    + "is not set.");
            return false;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            // Only the listed fields go into the body, which makes the PUT partial; callers pass
            // the same set they gave saveUpdate so that the server gets the same changes as the
            // local row.
            for (Iterator<Integer> it = updatedFields.iterator(); it.hasNext(); ) {
                switch (it.next()) {
                    case 4: {
                        jsonObject.put(JSON_TAG_TITLE, title);
                        break;
                    }
                    case 6: {
                        jsonObject.put(JSON_TAG_START_DATE_TIME, startDateTime);
                        break;
                    }
                    case 8: {
                        // A null location is sent as an explicit JSONObject.NULL, so the server
                        // receives a clearing null instead of the key being dropped as it is for a
                        // null title.
                        Object jsonLocationData = null != locationData ?
                                new JSONObject(
                                        ApiClient.getInstance().toJson(locationData)) :
                                JSONObject.NULL;
                        jsonObject.put(JSON_TAG_LOCATION_NAME, jsonLocationData);
                        break;
                    }
                    case 10: {
                        jsonObject.put(JSON_TAG_USERS_TO_REMIND, usersToRemind);
                        break;
                    }
                    case 7:{
                        Object recurrence = RecurrenceConverter.formatRecurrence(repeatOption);
                        jsonObject.put(JSON_TAG_REPEAT_INTERVAL, recurrence == null ? JSONObject.NULL : recurrence);
                        break;
                    }
                    case 11: {
                        // The completion fields also map null to JSONObject.NULL, so clearing a
                        // completion reaches the server as a null value.
                        jsonObject.put(JSON_TAG_LAST_COMPLETED_DATE_TIME, lastCompletedDateTime == null ? JSONObject.NULL : lastCompletedDateTime);
                        break;
                    }
                    case 12: {
                        jsonObject.put(JSON_TAG_LAST_COMPLETED_USER_ID, lastCompletedUserId == null ? JSONObject.NULL : lastCompletedUserId);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException " + e.toString());
            throw new ApiException(context, e);
        }
        final String url = String.format(REMINDERS_URL_PATH_WITH_ID, circleId, id);
        Logger.debug(TAG, "PUT: " + url + "  json = " + jsonObject.toString());
        final HttpClient.ApiResponse response;
        try {
            response = ApiClient.put(context, url, jsonObject);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        // A failed PUT throws before dirty is cleared, so the locally saved change stays marked as
        // not yet on the server.
        if (!HttpStatus.isSuccess(response.status)) {
            throw new ApiException(response.status, response.message);
        }
        try {
            // The response body must contain a "reminder" object. If it is missing, a
            // ApiException is thrown and the row stays dirty.
            response.json.getJSONObject(JSON_TAG_REMINDER);
        } catch (JSONException e) {
            Logger.error(TAG, "JSON parsing error when saving an Reminder "
                    + e.getLocalizedMessage());
            throw new ApiException(context, e);
        }
        // Dirty is cleared only after a successful status and a response that contains a
        // "reminder" object.
        final ContentValues values = new ContentValues();
        values.put("dirty", 0);
        final Uri placeUri =
                ContentUris.withAppendedId(ReminderContract.RemindersTable.CONTENT_URI,
                        reminderId);
        final int count = context.getContentResolver().update(placeUri, values, null, null);
        // A row-count mismatch here returns false even though the server has already accepted the
        // update.
        if (count != 1) {
            Logger.error(TAG, "Reminder update failed for row: " + reminderId);
            result = false;
        }
        return result;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public void setCreatedDateTime(Long createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setLastCompletedDateTime(Long lastCompletedDateTime) {
        this.lastCompletedDateTime = lastCompletedDateTime;
    }

    public void setLastCompletedUserId(String lastCompletedUserId) {
        this.lastCompletedUserId = lastCompletedUserId;
    }

    /**
     * Creates a location only if none exists, so a name set earlier is kept; for example
     * transition 2 sets "leaving", and 1 or any other value sets "arriving".
     */
    public void setLocationData(double latitude, double longitude, int transition) {
        if(null == locationData)
            locationData = new ReminderLocation();
        locationData.setLatLong(latitude, longitude);
        locationData.setAlert(transition == TRANSITION_EXIT ? "leaving" : "arriving");
    }

    public void setLocationData(ReminderLocation locationData) {
        this.locationData = locationData;
    }

    /**
     * Converts the JSON object through ApiClient's JSON instance into a ReminderLocation; a null
     * argument clears the location.
     */
    public void setLocationData(JSONObject locationDataObject) {
        if(null != locationDataObject) {
            this.locationData = ApiClient.getInstance().fromJson(locationDataObject.toString(), ReminderLocation.class);
        } else{
            locationData = null;
        }
    }

    /**
     * Creates a location if there is none, so coordinates and alert set earlier are kept when the
     * name changes.
     */
    public void setLocationName(String locationName) {
        if(null == locationData)
            locationData = new ReminderLocation();
        locationData.setName(locationName);
    }

    public void setRepeatOption(int repeatOption) {
        this.repeatOption = repeatOption;
    }

    public void setServerId(String id) {
        this.id = id;
    }

    public void setStartDateTime(Long startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUsersToRemind(JSONArray usersToRemind) {
        this.usersToRemind = usersToRemind;
    }

    /**
     * Leaves out creatorId, timeZone and lastCompletedUserId.
     */
    @Override
    public String toString() {
        return "id=" + id + ", title=" + title + ", createdDateTime=" + createdDateTime
                + ", startDateTime=" + startDateTime + ", repeats= " + repeatOption
                + ", locationData= " + (locationData != null ? locationData.toString() : "null")
                + ", usersToRemind=" + (usersToRemind != null ? usersToRemind.toString() : "null")
                + ", lastCompletedDateTime: "
                + lastCompletedDateTime + " circleId: " + circleId;
    }
}
