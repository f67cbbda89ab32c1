/*
 * Turns a device contact's data rows into platform JSON or plain strings by querying the contacts
 * provider for one lookup key, once per data kind. getPhoneNumbers and getEmails label each value
 * with its localized type, and collectAddresses appends raw values to lists the caller owns.
 * generateRandomString makes keys from a SecureRandom.
 */
package com.miritec.android.emergency_contacts.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a device contact's phone numbers and email addresses, by lookup key, as the JSON arrays the
 * platform takes: [{"phone": .., "type": ..}] and [{"email": .., "type": ..}], or as plain lists.
 */
public class ContactJsonBuilder {
    private static final String KEY_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static JSONArray getPhoneNumbers(Context context, String lookupKey) {
        JSONArray phones = new JSONArray();
        // The cursor columns are 0 value, 1 type and 2 custom label, in the order query builds its
        // projection.
        Cursor c = query(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.TYPE, Phone.LABEL, lookupKey);
        // The resolver can return null, for example when the provider is unavailable, and the
        // result is then an empty array.
        if (c != null) {
            while (c.moveToNext()) {
                // getTypeLabel gives the localized name of a built-in type, or the stored label
                // when the type is custom.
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

    /** Adds the contact's email addresses and phone numbers, as they are stored, to the lists. */
    public static void collectAddresses(Context context, String lookupKey, List<String> emails, List<String> phones) {
        Cursor c = query(context, Email.CONTENT_URI, Email.ADDRESS, Email.TYPE, Email.LABEL, lookupKey);
        if (c != null) {
            while (c.moveToNext()) {
                // Appends without clearing, so calling twice with the same lists repeats the
                // entries.
                emails.add(c.getString(0));
            }
            c.close();
        }
        c = query(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.TYPE, Phone.LABEL, lookupKey);
        if (c != null) {
            while (c.moveToNext()) {
                phones.add(c.getString(0));
            }
            c.close();
        }
    }

    /** Letters and digits drawn at random, e.g. the key of an emergency contact's link. */
    public static String generateRandomString(int length) {
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // There are 62 characters, each drawn uniformly, so length 8 gives 62^8 possible keys;
            // a negative length throws from the StringBuilder.
            key.append(KEY_CHARACTERS.charAt(RANDOM.nextInt(KEY_CHARACTERS.length())));
        }
        return key.toString();
    }

    /** Columns: value, type, label; the data rows of one kind for the contact. */
    private static Cursor query(Context context, Uri uri, String value, String type, String label, String lookupKey) {
        // Phone.LOOKUP_KEY names the same column as Email.LOOKUP_KEY, so one selection serves both
        // URIs.
        return context.getContentResolver().query(uri, new String[]{value, type, label},
                Phone.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
    }

    private static JSONObject entry(String name, String value, CharSequence type) {
        JSONObject entry = new JSONObject();
        try {
            entry.put(name, value);
            // org.json treats a null value as a removal, so a null type leaves the entry with no
            // "type" key.
            entry.put("type", type == null ? null : type.toString());
        } catch (JSONException e) {
            // Only thrown for a null name.
        }
        return entry;
    }
}
