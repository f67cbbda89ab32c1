/*
 * Keeps a circle's emergency contacts in step between the device's contacts provider, the local
 * EmergencyContactsStore and the server, handling each request on the IntentService worker thread.
 * Callers go through startSaveContacts, which copies picked contacts into the store, or
 * requestSyncAll. Both paths end in syncAll, which pushes local creates, avatar uploads and
 * deletes, then fetches the server list, updates or inserts matching rows and removes rows this
 * pass did not refresh. The store is opened in onCreate only for a logged-in user and is shared by
 * all handlers. Broadcasts limited to this package announce added contacts, synced contacts and
 * count changes.
 */
package com.miritec.android.emergency_contacts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.emergency_contacts.ui.ContactJsonBuilder;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.AvatarStore;
import com.miritec.android.shared.utils.BitmapDecoder;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.checks.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ContactsSyncService extends IntentService {
    private static final String TAG = "ContactsSyncService";

    // Action to save the supplied contacts locally and then create them on the server.
    private static final String ACTION_SAVE_CONTACTS = ".emergency.SyncService.ACTION_SAVE_CONTACTS";

    // Action to request a full sync of all contacts between the device and the server.
    private static final String ACTION_REQUEST_SYNC_ALL = ".emergency.SyncService.ACTION_REQUEST_SYNC_ALL";

    // Action to close the local store and stop the service.
    private static final String ACTION_DO_LOGOUT = ".emergency.SyncService.ACTION_DO_LOGOUT";

    /**
     * These extra keys are shared by the static starters and onHandleIntent. Changing a key on
     * only one side makes onHandleIntent log an error and drop the request.
     */
    private static final String PARAM_ACCOUNT_ID = "user_id";
    private static final String PARAM_CIRCLE_ID = "circle_id";
    private static final String PARAM_CONTACT_IDS = "contact_ids";
    private static final String PARAM_URL_KEYS = "url_keys";
    /**
     * Set in onCreate only when SettingsPrefs reports a logged-in user. It is used by the save,
     * sync and shutdown paths.
     */
    private EmergencyContactsStore store;


    /**
     * Queues a save. contactIds are contacts-provider lookup keys, and urlKeys are paired with
     * them by position, so both arrays need the same length; addContactsByIds checks this later.
     * Empty user or circle ids are checked by Preconditions before any intent is built.
     */
    public static void startSaveContacts(Context context, String userId,
                                         String circleId, String[] contactIds, String[] urlKeys) {
        Preconditions.checkNotEmpty(userId);
        Preconditions.checkNotEmpty(circleId);

        Intent intent = new Intent(context, ContactsSyncService.class);
        intent.setAction(ACTION_SAVE_CONTACTS);
        // setPackage limits the start intent to this app's package.
        intent.setPackage(context.getPackageName());

        intent.putExtra(PARAM_CONTACT_IDS, contactIds);
        intent.putExtra(PARAM_URL_KEYS, urlKeys);
        intent.putExtra(PARAM_ACCOUNT_ID, userId);
        intent.putExtra(PARAM_CIRCLE_ID, circleId);

        context.startService(intent);
    }

    /**
     * Queues a full two-way sync for one circle without adding any contacts.
     */
    public static void requestSyncAll(Context context, String userId,
                                            String circleId) {
        Preconditions.checkNotEmpty(userId);
        Preconditions.checkNotEmpty(circleId);

        // request a full sync of contact data.
        Intent intent = new Intent(context, ContactsSyncService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(ACTION_REQUEST_SYNC_ALL);
        intent.putExtra(PARAM_ACCOUNT_ID, userId);
        intent.putExtra(PARAM_CIRCLE_ID, circleId);

        context.startService(intent);
    }

    /**
     * Android creates services through the no-argument constructor. IntentService uses the given
     * name for its worker thread.
     */
    public ContactsSyncService() {
        super("ContactsSyncService");
    }

    public ContactsSyncService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When no user is logged in, store stays null.
        if (SettingsPrefs.isLoggedIn(this)) {
            store = EmergencyContactsStore.getInstance(this);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action == null) {
                Logger.error(TAG, "No Action specified in Intent!");
            } else {
                String userId = intent.getStringExtra(PARAM_ACCOUNT_ID);
                if (userId == null) {
                    Logger.error(TAG, "No extra data found in Intent to read user id from!");
                } else {
                    String circleId = intent.getStringExtra(PARAM_CIRCLE_ID);
                    if (circleId == null) {
                        Logger.error(TAG, "No extra data found in Intent to read circle id from!");
                    } else {
                        if (action.endsWith(ACTION_SAVE_CONTACTS)) {
                            String[] contactIds = intent.getStringArrayExtra(PARAM_CONTACT_IDS);
                            // Both arrays must be present and non-empty before the save runs;
                            // otherwise the intent is dropped after logging.
                            if (contactIds == null || contactIds.length==0) {
                                Logger.error(TAG, "No extra data found, or 0 contact ids found int intent extras!");
                                return;
                            }

                            String[] urlKeys = intent.getStringArrayExtra(PARAM_URL_KEYS);
                            if (urlKeys == null || urlKeys.length==0) {
                                Logger.error(TAG, "No extra data found, or 0 urlKeys found in intent extras!");
                                return;
                            }

                            addContactsByIds(circleId, userId,  contactIds, urlKeys);
                        } else if (action.endsWith(ACTION_REQUEST_SYNC_ALL)) {
                            handleSyncAllRequest(circleId, userId);
                        } else if (action.endsWith(ACTION_DO_LOGOUT)) {
                            shutdown();
                        }
                    }
                }
            }
        }
    }

    /**
     * For each lookup key, reads the display name from the contacts provider and gets phone
     * numbers and emails from ContactJsonBuilder, collecting one EmergencyContactData per contact
     * found. The batch is written to the store in one addContacts call.
     * ACTION_EMERGENCY_CONTACTS_ADDED is broadcast when rows changed, and syncAll then runs so the
     * new rows reach the server.
     */
    private void addContactsByIds(String circleId, String userId, String[] contactIds,
                                  String[] urlKeys) {
        Preconditions.checkNotNull(contactIds);
        Preconditions.checkArgument(contactIds.length > 0);
        Preconditions.checkArgument(urlKeys.length > 0);
        // contactIds and urlKeys are read by the same index in the loop, so equal lengths are
        // required.
        Preconditions.checkArgument(contactIds.length == urlKeys.length);
        Logger.debug(TAG, "addContactsUsingIds: " + contactIds.length);

        // From the lookup id for each contact, we can immediately convert to data object.
        final ArrayList<EmergencyContactData> listContactDetails = new ArrayList<EmergencyContactData>();
        for (int i=0; i<contactIds.length; i++) {
            String contactId = contactIds[i];
            String urlKey = urlKeys[i];
            Logger.debug(TAG, "ContactId: " + contactId + " urlKey: " + urlKey);

            // Get the the details for this contact.
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactId);
            // Only the display name column is queried here; phone numbers and emails come from
            // separate ContactJsonBuilder queries.
            Cursor c = getContentResolver().query(lookupUri, new String[] {Phone.DISPLAY_NAME}, null, null, null);
            // A lookup key with no matching contact is skipped, so the saved list can be shorter
            // than contactIds.
            if (c.moveToNext()) {
                String name = c.getString(0);
                Logger.debug(TAG,"  Name: " + name);

                String firstName = null;
                String lastName = null;
                // The name is split on single spaces. The first word becomes the first name and
                // the last word the last name; middle words are dropped. Example: "A B C" gives
                // first "A" and last "C", while "A" gives first "A" and a null last name.
                String[] parsedName = name.split(" ");
                if (parsedName.length > 0) {
                    firstName = parsedName[0];
                }
                if (parsedName.length > 1) {
                    lastName = parsedName[parsedName.length-1];
                }
                c.close();

                JSONArray phoneNumbers = ContactJsonBuilder.getPhoneNumbers(this, contactId);
                JSONArray emails = ContactJsonBuilder.getEmails(this, contactId);

                EmergencyContactData data = new EmergencyContactData(
                        firstName, lastName,
                        phoneNumbers, emails, null, contactId, urlKey);
                listContactDetails.add(data);
            } else {
                Logger.debug(TAG, "No contact name found for lookup id: " + contactId);
                c.close();
            }
        }

        // Add them to our database.
        Logger.debug(TAG,"Adding to db: listContactDetails: " + listContactDetails.size());
        // A negative account id means the store has no account for this user, so nothing is saved
        // and no sync runs.
        long accountId = store.getAccountId(userId);
        if (accountId < 0) {
            Logger.error(TAG,"Lookup for a valid account id failed! return.");
            return;
        }

        int rowsAffected = store.addContacts(accountId, circleId, listContactDetails, true);
        // The added broadcast depends on the store reporting changed rows, but the sync below runs
        // either way.
        if (rowsAffected > 0) {
            // The action is prefixed with this app's package name, and setPackage keeps delivery
            // inside the app.
            Intent added = new Intent(getPackageName() + ".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED");
            added.setPackage(getPackageName());
            sendBroadcast(added);
        }

        // kick off a sync.
        syncAll(accountId, circleId, userId);
    }

    /**
     * Handles ACTION_REQUEST_SYNC_ALL: resolves the store account for the user and runs syncAll. A
     * negative account id ends the request after logging.
     */
    private void handleSyncAllRequest(String circleId, String userId) {
        Preconditions.checkNotEmpty(circleId);
        Preconditions.checkNotEmpty(userId);

        long accountId = store.getAccountId(userId);
        if (accountId < 0) {
            Logger.error(TAG, "Lookup for a valid account id failed! return.");
            return;
        }

        // kick off a sync.
        syncAll(accountId, circleId, userId);
    }

    /**
     * Runs three phases in order: push dirty rows (create unsent contacts, upload avatars), push
     * deletes, then pull the full server list and reconcile. Because createContactOnPlatform
     * stores the new server id, contacts created in the first phase are found by findByServerId
     * during the pull and updated rather than inserted again. If the fetch fails, the sync ends
     * after the push phases.
     */
    private void syncAll(long accountId, String circleId, String userId) {
        Preconditions.checkArgument(accountId >= 0);
        Preconditions.checkNotEmpty(circleId);
        Preconditions.checkNotEmpty(userId);
        Logger.debug(TAG,"syncAll: "+ accountId + ", " + circleId);

        // push local creates and updates to the server.
        int awriteCount = 0;
        // When getDirtyContacts returns null, the create and update phase is skipped.
        Cursor dirtyCursor = store.getDirtyContacts();
        if (dirtyCursor != null) {
            Logger.debug(TAG,"Dirty create/updates: " + dirtyCursor.getCount());

            while (dirtyCursor.moveToNext()) {
                // Column 0 is the local row id and column 1 the server id. An empty server id
                // marks a contact that has never been created on the server.
                String serverId = dirtyCursor.getString(1);

                if (TextUtils.isEmpty(serverId)) {
                    // If we don't have a latest serverId, that means this contact has never
                    // been saved to the server yet, we need to create it.
                    long rowId = dirtyCursor.getLong(0);
                    String avatarUrl = null;
                    try {
                        EmergencyContactData contactDetails = new EmergencyContactData(dirtyCursor);
                        // createContactOnPlatform also writes the new server id to the store. It
                        // returns null when the reply cannot be parsed and throws ApiException on
                        // a network or HTTP failure, which skips the avatar write below.
                        serverId = createContactOnPlatform(circleId, rowId, contactDetails);
                        if (serverId != null) {
                            // Sending this to the server succeeded, read the generated server id.
                            contactDetails.setServerId(serverId);

                            // Send the contact's avatar.
                            avatarUrl = uploadContactAvatar(circleId, userId, rowId, contactDetails);
                        } else {
                            Logger.error(TAG, "Sending request to create EC failed!");
                        }
                        // The store receives a null avatar URL when creation returned no id or
                        // when no photo was uploaded.
                        store.updateAvatarUrl(rowId, avatarUrl);
                        awriteCount++;
                    } catch (ApiException e) {
                        Logger.error(TAG, "Error in sending dirty create! rowId: " + rowId);
                    }
                } else {
                    // Rows that already have a server id are only re-sent as an avatar upload;
                    // their other fields are not pushed in this phase.
                    Logger.error(TAG, "Update dirty: "+serverId);
                    // upload the avatar for an already created contact.
                    long rowId = dirtyCursor.getLong(0);
                    EmergencyContactData contactDetails = new EmergencyContactData(dirtyCursor);
                    try {
                        uploadContactAvatar(circleId, userId, rowId, contactDetails);
                        awriteCount++;
                    } catch (ApiException e) {
                        Logger.error(TAG, "Error in sending dirty create! rowId: " + serverId);
                    }
                }
            }
            dirtyCursor.close();
        }

        // perform deletes.
        Cursor deletedCursor = store.getDeletedContacts();
        // When getDeletedContacts returns null, the delete phase is skipped.
        if (deletedCursor != null) {
            Logger.debug(TAG,"Deleted: " + deletedCursor.getCount());

            while (deletedCursor.moveToNext()) {
                long rowId = deletedCursor.getLong(0);
                String serverId = deletedCursor.getString(1);
                // res stays false for rows without a server id. Such rows are removed locally
                // without a server call and are logged as a failed delete.
                boolean res = false;
                if (!TextUtils.isEmpty(serverId)) {
                    try {
                        res = deleteContactOnPlatform(circleId, serverId);
                    } catch (ApiException e) {
                        Logger.error(TAG, "Error in deleting dirty update for contact! serverId: " + serverId);
                    }
                }
                // The local row is removed whether the server delete succeeded, returned false or
                // threw.
                int ret = store.deleteContact(rowId);
                if (ret < 1) {
                    Logger.error(TAG, "Error in deleting a Contact from local store, rowId: " + rowId);
                }
                if (res) {
                    awriteCount ++;
                } else {
                    Logger.error(TAG,"Dirty delete failed!");
                }
            }
            deletedCursor.close();
        }

        if (awriteCount > 0) {
            Logger.debug(TAG, "Sync result WRITE to platform: " + awriteCount +
                    " scheduling another sync in 15 seconds...");
        }

        JSONArray allContacts = null;
        try {
            // An ApiException here ends syncAll, so no reconciliation, count update or broadcast
            // happens.
            allContacts = fetchContactsFromPlatform(circleId);
            Logger.debug(TAG, "Found: " + allContacts.length() + " contacts from platform.");
        } catch (ApiException apex) {
            Logger.error(TAG, "ApiException sync failed: " + apex.toString());
            return;
        }

        // Taken once before the loop, so every row written in this pass carries the same time;
        // that time is then passed to deleteNotSyncedSince.
        long synchronizedTime = System.currentTimeMillis();
        int updated = 0;
        int added = 0;

        for (int i=0; i<allContacts.length(); i++) {
            JSONObject contactObj = null;
            try {
                contactObj = allContacts.getJSONObject(i);
            } catch (JSONException ex) {
                Logger.error(TAG, "JSONException parsing contact object " + ex.toString());
                continue ;
            }

            EmergencyContactData contactDetails = null;
            try {
                contactDetails = new EmergencyContactData(contactObj);
            } catch (JSONException ex) {
                Logger.error(TAG, "JSONException parsing fields of a contact object" + ex.toString());
                continue ;
            }

            // Rows are matched by server id only. An existing row is updated, and a missing one is
            // inserted under this account and circle.
            Cursor dupCursor = store.findByServerId(contactDetails.getServerId());
            if (dupCursor != null && dupCursor.moveToFirst()) {
                Logger.debug(TAG," .update: _ID= " + dupCursor.getLong(0) + " accountId: " + dupCursor.getLong(2) + " circleId: 3");
                long rowId = dupCursor.getLong(0);

                int ret = store.updateContact(circleId, rowId, contactDetails, synchronizedTime);
                // The update counts only when updateContact reports exactly one changed row.
                if (ret != 1) {
                    Logger.error(TAG, "Error updating row!");
                } else {
                    updated++;
                    Logger.debug(TAG, "Contact updated (serverId): " + contactDetails.getServerId());
                }
            } else {
                Logger.debug(TAG, " .insert: " + contactDetails.getServerId());

                // No matching contact found in our local db, add it...
                long rowId = store.insertContact(accountId, circleId, contactDetails, synchronizedTime, false);
                if (rowId < 1) {
                    Logger.error(TAG,"Error creating row!");
                } else {
                    added++;
                    Logger.debug(TAG, "Contact created (serverId): " + contactDetails.getServerId() + " rowId: " + rowId);
                }
            }
            // The lookup cursor is closed whether or not it matched a row.
            if (dupCursor != null) {
                dupCursor.close();
            }
        }

        // remove local contacts not refreshed by this sync.
        int deleted = store.deleteNotSyncedSince(circleId, synchronizedTime);

        // Last step, update our count of active contacts for this circle.
        CircleManager circleManager = CircleManager.getInstance(this);
        int contactCount = store.getActiveContactCount(accountId, circleId);
        // The old count is read before setEmergencyContactCount overwrites it. For example, an old
        // count of 2 and a new count of 3 fires the count broadcast below, while 3 and 3 does not.
        int oldContactCount = circleManager.getEmergencyContactCount(circleId);
        circleManager.setEmergencyContactCount(circleId, contactCount);

        // Notify anyone listening that we have updated the set of local emergency contacts.
        if (updated > 0 || added > 0 || deleted > 0) {
            Intent intentUpdated = new Intent(getPackageName() + ".CustomIntent.ACTION_EMERGENCY_CONTACTS_SYNCED");
            intentUpdated.setPackage(getPackageName());
            sendBroadcast(intentUpdated);
        }

        // The count broadcast is independent of SYNCED. For example, an update that only changes
        // names sends SYNCED but not COUNT_UPDATED.
        if (oldContactCount!=contactCount) {
            //  Notify that the number of contacts has changed.
            Intent intentCount = new Intent(getPackageName() + ".CustomIntent.ACTION_EMERGENCY_CONTACTS_COUNT_UPDATED");
            intentCount.setPackage(getPackageName());
            sendBroadcast(intentCount);
        }

        // report the results of our sync.
        Logger.debug(TAG, "Sync result READ: updated: " + updated +
                " added: " + added + " deleted: " + deleted +
                " active contacts: " + contactCount);
    }

    /**
     * Posts the contact's names, phone numbers, emails and urlKey as JSON and reads
     * emergencyContact.id from the reply. Errors while building the JSON, network errors and
     * non-success statuses become ApiException. A success body that cannot be parsed returns null
     * and leaves the row without a server id. On success the id is saved for rowId before it is
     * returned.
     */
    private String createContactOnPlatform(String circleId, long rowId, EmergencyContactData contact) throws ApiException {
        JSONObject params = new JSONObject();
        try {
            params.put("firstName", contact.getFirstName());
            params.put("lastName", contact.getLastName());
            params.put("phoneNumbers", contact.getPhoneNumbers());
            params.put("emails", contact.getEmails());
            params.put("urlKey", contact.getUrlKey());
        } catch (JSONException ex) {
            Logger.error(TAG, "JSONException " + ex.toString());
            throw new ApiException(this, ex);
        }

        RequestBody postBody = RequestBody.create(MediaType.parse("application/json"), params.toString());
        Call<ResponseBody> callAdd = Life360Platform.getInterface(this).addEmergencyContact(circleId, postBody);
        Response<ResponseBody> response = null;
        try {
            response = callAdd.execute();
        } catch (IOException ex) {
            throw new ApiException(this, ex);
        }

        if (!response.isSuccessful()) {
            throw Life360Platform.createApiException(this, response);
        }

        String serverId = null;
        try {
            JSONObject jsonObj = new JSONObject(response.body().string());
            JSONObject emergencyContactObj = jsonObj.getJSONObject("emergencyContact");
            serverId = emergencyContactObj.getString("id");
        } catch (JSONException | IOException e) {
            Logger.error(TAG,"Exception parsing server response: "+e.toString());
            return null;
        }
        // Update the record in our local db now to reflect a valid/saved serverId.
        store.setServerId(rowId, serverId);
        return serverId;
    }

    /**
     * Resolves the lookup key to a contact URI and decodes its photo stream. Returns null for an
     * empty key, a contact that cannot be resolved or a contact with no photo.
     */
    private Bitmap loadContactPhoto(String contactId) {
        Bitmap photo = null;
        if (!TextUtils.isEmpty(contactId)) {
            final ContentResolver contentResolver = this.getContentResolver();
            Uri contactLookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactId);
            Uri contactPhotoUri = Contacts.lookupContact(contentResolver, contactLookupUri);
            if (contactPhotoUri != null) {
                InputStream photoInputStream = Contacts.openContactPhotoInputStream(contentResolver, contactPhotoUri);
                if (photoInputStream != null) {
                    photo = BitmapDecoder.decode(photoInputStream, null);
                }
            }
        }
        return photo;
    }

    /**
     * Uploads the contact's photo for a contact that already exists on the server and returns the
     * avatar URL from the reply. Returns null when there is no server id, no photo, no multipart
     * part, or a failed or unparseable upload. The photo is scaled to 144 by 144 without
     * filtering, ignoring aspect ratio (a 300x200 photo becomes square), and saved to a file.
     * After a successful upload, that file is also saved to AvatarStore under the returned URL.
     */
    private String uploadContactAvatar(String circleId, String accountId, long rowId, EmergencyContactData contact) throws ApiException {
        String avatarUrl = null;
        Preconditions.checkNotNull(contact);
        Logger.debug(TAG,">>> saveAvatarInPlatform...");

        // Get the serverId for the given contact.
        String serverId = contact.getServerId();
        if (TextUtils.isEmpty(serverId)) {
            Logger.error(TAG, "Unable to send Avatar without a serverId for the Contact at: " + rowId);
            return null;
        }

        // Check if we have a real avatar to post.
        Bitmap bm = loadContactPhoto(contact.getLookupKey());
        if (bm == null) {
            // Unable to find a contact photo, this is a valid case... the
            // source contact may not have an avatar.
            Logger.debug(TAG,"Contact photo not found..");
            return null;
        }
        Logger.debug(TAG,"Uploading avatar... bytes: " + bm.getByteCount() + " to circleId: " + circleId);

        // Scale the bitmap down to 144x144 before uploading.
        Uri fileUri = BitmapDecoder.saveToFile(this, Bitmap.createScaledBitmap(bm, 144, 144, false));

        MultipartBody.Part photo = Life360Platform.getMultiPartFromFile(fileUri.getPath());
        if (photo == null) {
            Logger.error(TAG, "Unable to create MultipartBody from uri: "+fileUri.getPath());
            return null;
        }

        Response<ResponseBody> response = null;
        try {
            Call<ResponseBody> upload = Life360Platform.getInterface(this).uploadEmergencyContactAvatar(circleId, serverId, photo);
            response = upload.execute();
            // A non-success reply is logged and leaves avatarUrl null, so nothing is saved to
            // AvatarStore.
            if (response.isSuccessful()) {
                String strResponse = response.body().string();
                JSONObject jsonObj = new JSONObject(strResponse);
                avatarUrl = jsonObj.getString("avatar");
            } else {
                ResponseBody errorBody = response.errorBody();
                Logger.error(TAG,"Error in uploading avatar: " + errorBody.string());
            }
        } catch (IOException | JSONException ex) {
            Logger.error(TAG,"ApiException in uploading avatar: " + ex.toString());
            // avatarUrl is assigned only after the last call that can throw, so this path returns
            // null.
            return avatarUrl;
        }

        // Save the avatar for this contact to the local AvatarStore.
        if (!TextUtils.isEmpty(avatarUrl)) {
            AvatarStore.saveAvatar(this, fileUri, avatarUrl);
        }
        Logger.debug(TAG,"photo upload completed.. avatarUrl? : " + avatarUrl);
        return avatarUrl;
    }

    /**
     * Network errors become ApiException, while a non-success HTTP status only returns false.
     * syncAll counts only true results as writes.
     */
    private boolean deleteContactOnPlatform(String circleId, String serverId) throws ApiException {
        Preconditions.checkNotEmpty(serverId);
        Call<Void> call = Life360Platform.getInterface(this).deleteEmergencyContact(circleId, serverId);
        Response<Void> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new ApiException(this, e);
        }
        if (!response.isSuccessful()) {
            Logger.error(TAG, "Delete contact unsuccessful.");
            return false;
        }
        return true;
    }

    /**
     * Closes the shared store when it was opened, and always stops the service.
     */
    private void shutdown() {
        if (store != null) {
            store.close();
        }
        stopSelf();
    }

    /**
     * Returns the emergencyContacts array from the circle's server list. Network, HTTP, body-read
     * and JSON errors all surface as ApiException, so success yields a non-null array.
     */
    private JSONArray fetchContactsFromPlatform(String circleId) throws ApiException {
        Call<ResponseBody> call = Life360Platform.getInterface(this).getEmergencyContacts(circleId);
        Response<ResponseBody> response = null;
        try {
            response = call.execute();
        } catch (IOException ex) {
            throw new ApiException(this, ex);
        }
        if (!response.isSuccessful()) {
            throw Life360Platform.createApiException(this, response);
        }

        // Parse the JSON response.
        String strResponse = null;
        JSONObject jsonObj = null;
        JSONArray jsonempergencyContactsArray = null;
        try {
            strResponse = response.body().string();
            jsonObj = new JSONObject(strResponse);
            jsonempergencyContactsArray = jsonObj.getJSONArray("emergencyContacts");
        } catch (JSONException | IOException ex) {
            Logger.error(TAG, "JSON parsing error when getting all emergency contacts" +
                    ex.getLocalizedMessage());
            throw new ApiException(this, ex);
        }
        return jsonempergencyContactsArray;
    }
}
