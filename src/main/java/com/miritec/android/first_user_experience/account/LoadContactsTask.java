/*
 * Builds the contact list from three content-provider queries. First, one pass over
 * structured-name rows creates a Contact per lookup key, in given-name order. Next, a phone pass
 * and an email pass attach addresses to those contacts by lookup key. Last, a filter applies
 * phonesOnly and includeSelf. The LinkedHashMap shared between the passes keeps the sort order and
 * ties addresses to names. onPostExecute runs on the main thread and posts the list to the
 * ResultHolder with code 0.
 */
package com.miritec.android.first_user_experience.account;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.miritec.android.first_user_experience.Contact;
import com.miritec.android.shared.ui.ResultHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's contacts, sorted by name, and hands them to the holder as the list
 * "EXTRA_ALL_CONTACTS" (Contact parcelables with their emails and phone numbers).
 */
public class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<Contact>> {
    /**
     * The application context is kept, so the task holds no reference to the activity while it
     * runs.
     */
    private final Context context;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final boolean phonesOnly;
    private final boolean includeSelf;
    private final ResultHolder resultHolder;

    /**
     * @param phonesOnly only contacts with a phone number
     * @param includeSelf false leaves out the user's own card (the same name or email)
     */
    public LoadContactsTask(Activity activity, String firstName, String lastName, String email,
                            boolean phonesOnly, boolean includeSelf, ResultHolder resultHolder) {
        this.context = activity.getApplicationContext();
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phonesOnly = phonesOnly;
        this.includeSelf = includeSelf;
        this.resultHolder = resultHolder;
    }

    @Override
    protected ArrayList<Contact> doInBackground(Void... params) {
        // The map is keyed by lookup key, and insertion order preserves the GIVEN_NAME sort of the
        // first query.
        Map<String, Contact> byKey = new LinkedHashMap<>();
        Cursor names = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.LOOKUP_KEY, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME},
                ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        // query may return null; the map then stays empty, later passes add nothing, and the
        // result is an empty list.
        if (names != null) {
            while (names.moveToNext()) {
                String key = names.getString(0);
                // Only the first name row for each lookup key counts, and rows without a given
                // name are skipped. A card with only a family name therefore never appears, and of
                // two name rows for one key, the one earlier in sort order wins.
                if (key != null && !byKey.containsKey(key) && !TextUtils.isEmpty(names.getString(1))) {
                    byKey.put(key, new Contact(names.getString(1), names.getString(2), key));
                }
            }
            names.close();
        }
        // Addresses attach only to contacts already in the map, so addresses of skipped cards are
        // dropped. Emails have to be loaded before the filter below, because isSelf looks at them.
        addAddresses(byKey, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, true);
        addAddresses(byKey, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS, false);
        ArrayList<Contact> contacts = new ArrayList<>();
        for (Contact contact : byKey.values()) {
            // E.g. phonesOnly=true drops a contact that has emails but no phone, and
            // includeSelf=false drops a card isSelf recognises as the user.
            if ((!phonesOnly || !contact.getPhones().isEmpty()) && (includeSelf || !isSelf(contact))) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Reads the lookup key and value columns of one data table. Each non-empty value is appended
     * to the phone or email list of the matching contact. The lists returned by the Contact must
     * therefore accept additions.
     */
    private void addAddresses(Map<String, Contact> byKey, android.net.Uri uri, String column, boolean phones) {
        Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.Data.LOOKUP_KEY, column}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                Contact contact = byKey.get(c.getString(0));
                if (contact != null && !TextUtils.isEmpty(c.getString(1))) {
                    List<String> list = phones ? contact.getPhones() : contact.getEmails();
                    list.add(c.getString(1));
                }
            }
            c.close();
        }
    }

    /**
     * A card is the user if its emails contain the user's email exactly (case-sensitive).
     * Otherwise it is the user if the first name matches ignoring case and the last names match
     * after lower-casing, with null treated as empty. E.g. firstName "Ann" with a null lastName
     * matches a card "ANN" that has no family name.
     */
    private boolean isSelf(Contact contact) {
        if (!TextUtils.isEmpty(email) && contact.getEmails().contains(email)) {
            return true;
        }
        return !TextUtils.isEmpty(firstName) && firstName.equalsIgnoreCase(contact.getFirstName())
                && TextUtils.equals(lastName == null ? "" : lastName.toLowerCase(),
                contact.getLastName() == null ? "" : contact.getLastName().toLowerCase());
    }

    @Override
    protected void onPostExecute(ArrayList<Contact> contacts) {
        Bundle data = new Bundle();
        data.putParcelableArrayList("EXTRA_ALL_CONTACTS", contacts);
        // 0 is the only result code sent; the receiver reads the list from the bundle under the
        // key above.
        resultHolder.send(0, data);
    }
}
