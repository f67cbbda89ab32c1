/*
 * Value object for one emergency contact, built from a picked device contact's fields, a store row
 * or the platform's JSON. EmergencyContactsStore reads it when writing rows. Only the server id
 * can change after construction, once the platform assigns it.
 */
package com.miritec.android.emergency_contacts;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One emergency contact: from a picked device contact, from a row of EmergencyContactsStore, or
 * from the platform's JSON. Phone numbers and emails are JSON arrays.
 */
public class EmergencyContactData {
    /**
     * This is null until the platform assigns an id, and it is not final because setServerId fills
     * it later.
     */
    private String serverId;
    private final String firstName;
    private final String lastName;
    private final JSONArray phoneNumbers;
    private final JSONArray emails;
    private final String avatarUrl;
    private final String lookupKey;
    private final String urlKey;

    public EmergencyContactData(String firstName, String lastName, JSONArray phoneNumbers,
                                JSONArray emails, String avatarUrl, String lookupKey, String urlKey) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumbers = phoneNumbers;
        this.emails = emails;
        this.avatarUrl = avatarUrl;
        this.lookupKey = lookupKey;
        this.urlKey = urlKey;
    }

    /** The row at the cursor's position, in EmergencyContactsStore's column order. */
    public EmergencyContactData(Cursor c) {
        // The store keeps arrays as JSON text and toArray turns them back, so a null or unparsable
        // column becomes an empty array rather than null.
        this(c.getString(EmergencyContactsStore.COL_FIRST_NAME), c.getString(EmergencyContactsStore.COL_LAST_NAME),
                toArray(c.getString(EmergencyContactsStore.COL_PHONE_NUMBERS)),
                toArray(c.getString(EmergencyContactsStore.COL_EMAILS)),
                c.getString(EmergencyContactsStore.COL_AVATAR_URL), c.getString(EmergencyContactsStore.COL_LOOKUP_KEY),
                c.getString(EmergencyContactsStore.COL_URL_KEY));
        // Set after this() because the delegated constructor has no server id parameter.
        serverId = c.getString(EmergencyContactsStore.COL_SERVER_ID);
    }

    /** An entry of the platform's "emergencyContacts" list; "id" is required. */
    public EmergencyContactData(JSONObject json) throws JSONException {
        // Absent fields become null here, and unlike the cursor path optJSONArray gives null, so
        // phone numbers and emails may be null. The platform supplies no lookup key.
        this(json.optString("firstName", null), json.optString("lastName", null),
                json.optJSONArray("phoneNumbers"), json.optJSONArray("emails"),
                json.optString("avatar", null), null, json.optString("urlKey", null));
        // getString throws JSONException when "id" is absent, so the whole entry fails.
        serverId = json.getString("id");
    }

    private static JSONArray toArray(String json) {
        try {
            // For example, "[1" cannot be parsed and yields an empty array through the catch.
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public JSONArray getPhoneNumbers() {
        return phoneNumbers;
    }

    public JSONArray getEmails() {
        return emails;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getUrlKey() {
        return urlKey;
    }
}
