package com.miritec.android.emergency_contacts.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a device contact's phone numbers and email addresses, by lookup key, as the JSON arrays the
 * platform takes: [{"phone": .., "type": ..}] and [{"email": .., "type": ..}].
 */
public class ContactJsonBuilder {

    public static JSONArray getPhoneNumbers(Context context, String lookupKey) {
        JSONArray phones = new JSONArray();
        Cursor c = query(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.TYPE, Phone.LABEL, lookupKey);
        if (c != null) {
            while (c.moveToNext()) {
                CharSequence type = Phone.getTypeLabel(context.getResources(), c.getInt(1), c.getString(2));
                phones.put(entry("phone", c.getString(0), type));
            }
            c.close();
        }
        return phones;
    }

    public static JSONArray getEmails(Context context, String lookupKey) {
        JSONArray emails = new JSONArray();
        Cursor c = query(context, Email.CONTENT_URI, Email.ADDRESS, Email.TYPE, Email.LABEL, lookupKey);
        if (c != null) {
            while (c.moveToNext()) {
                CharSequence type = Email.getTypeLabel(context.getResources(), c.getInt(1), c.getString(2));
                emails.put(entry("email", c.getString(0), type));
            }
            c.close();
        }
        return emails;
    }

    /** Columns: value, type, label; the data rows of one kind for the contact. */
    private static Cursor query(Context context, Uri uri, String value, String type, String label, String lookupKey) {
        return context.getContentResolver().query(uri, new String[]{value, type, label},
                Phone.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
    }

    private static JSONObject entry(String name, String value, CharSequence type) {
        JSONObject entry = new JSONObject();
        try {
            entry.put(name, value);
            entry.put("type", type == null ? null : type.toString());
        } catch (JSONException e) {
            // Only thrown for a null name.
        }
        return entry;
    }
}
