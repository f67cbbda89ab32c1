/*
 * Builds alphabetical contact sections from the device contacts, plus a leading section of likely
 * family members, for the result bundle. collectContacts runs up to five contacts-provider queries
 * and gathers the lookup keys of candidate family members. groupByLetter then walks every visible
 * structured-name row and copies each contact whose key was gathered into an extra section.
 * loadContacts calls them in that order, because the grouping needs the finished key map, and then
 * moves that extra section, when present, to its own bundle entry. Sections travel as Parcelable
 * LetterContactsPair objects.
 */
package com.miritec.android.ui.account;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.ui.BaseResultTask;
import com.miritec.android.first_user_experience.Contact;
import com.miritec.android.shared.ui.ResultHolder;
import com.miritec.android.shared.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LoadContactsTask
extends BaseResultTask {
    /**
     * The application context is kept instead of the activity, so the background queries hold no
     * reference to the activity.
     */
    protected final Context context;
    /**
     * A LIKE pattern matched against the family-name column; when null or empty, the family-name
     * stage of collectContacts is skipped.
     */
    protected final String namePattern;
    /**
     * A LIKE pattern for e-mail addresses; a contact owning a matching address is never suggested,
     * and null or empty turns the check off.
     */
    protected final String emailPattern;
    /**
     * In the family-name stage, contacts whose display name contains this text, ignoring case, are
     * left out.
     */
    protected final String ownName;

    public LoadContactsTask(FragmentActivity fragmentActivity, String ownName, String namePattern, String emailPattern, ResultHolder resultHolder) {
        super(fragmentActivity, resultHolder);
        this.context = fragmentActivity.getApplicationContext();
        this.ownName = ownName;
        this.namePattern = namePattern;
        this.emailPattern = emailPattern;
    }

    /*
     * Groups all visible contacts by the first letter of their first name. When any of them
     * is among the recommended lookup keys, a "recommended" section is put in front.
     */
    private ArrayList<LetterContactsPair> groupByLetter(Context context, HashMap<String, String> recommendedLookups) {
        // A contact can have several name rows, so this set keeps only the first row for each
        // lookup key.
        HashSet<String> seenLookups = new HashSet<String>();
        ArrayList<LetterContactsPair> sections = new ArrayList<LetterContactsPair>();
        LetterContactsPair recommended = new LetterContactsPair(context.getString(R.string.intro_recommended), new ArrayList<Contact>());
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/name"};
        // Rows come sorted by given name (data2), and a section is cut wherever the first letter
        // changes, so each section is a run of consecutive rows; e.g. Anna, Ben, Bob gives A[Anna]
        // and B[Ben, Bob].
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "mimetype = ? AND in_visible_group > 0", selectionArgs, "data2");
        LetterContactsPair current = null;
        while (cursor.moveToNext()) {
            Contact contact;
            String letter;
            boolean isLetter;
            // A contact without a first name is skipped entirely.
            try {
                // Any RuntimeException while building the contact or taking its first character,
                // for example from an empty or missing first name, skips the row through the catch
                // below.
                contact = new Contact(cursor.getString(cursor.getColumnIndex("data2")), cursor.getString(cursor.getColumnIndex("data3")), cursor.getString(cursor.getColumnIndex("lookup")));
                letter = contact.getFirstName().substring(0, 1).toUpperCase();
                isLetter = Character.isLetter(letter.charAt(0));
            }
            catch (RuntimeException noFirstName) {
                continue;
            }
            // Names that start with a digit or a symbol land in no section, not even the
            // recommended one.
            if (!isLetter) continue;
            // The first accepted row opens the first section; if no name starts with a letter,
            // current stays null and an empty list is returned.
            if (current == null) {
                current = new LetterContactsPair(letter, new ArrayList<Contact>());
            }
            if (seenLookups.contains(contact.getLookupKey())) continue;
            seenLookups.add(contact.getLookupKey());
            // A recommended contact also stays in its letter section, and the duplicate check
            // above means it is added to the recommended section only once.
            if (recommendedLookups.containsKey(contact.getLookupKey())) {
                recommended.contacts.add(contact);
            }
            // A new letter closes the running section and opens one seeded with this contact, so
            // the continue keeps it from being added twice.
            if (!letter.equalsIgnoreCase(current.letter)) {
                sections.add(current);
                current = new LetterContactsPair(letter, new ArrayList<Contact>());
                current.contacts.add(contact);
                continue;
            }
            current.contacts.add(contact);
        }
        cursor.close();
        // The recommended section is added only when at least one letter section exists and it
        // holds a contact; an empty one is dropped.
        if (current != null) {
            sections.add(current);
            if (recommended.contacts.size() > 0) {
                sections.add(0, recommended);
            }
        }
        return sections;
    }

    /*
     * Collects the lookup keys of likely family members and adds their display names to the given list.
     */
    private HashMap<String, String> collectContacts(Context context, String ownName, String namePattern, String emailPattern, List<String> names) {
        // Both key and value are the lookup key, so the map acts as the set of accepted contacts,
        // and each later stage skips anyone an earlier stage took.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // Members of visible contact groups whose title contains "family"
        Cursor groupCursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{"_id", "sourceid"}, "title like ? AND group_visible > 0 AND deleted = 0", new String[]{"%family%"}, null);
        // Each matching group is read on its own, and a failing member query is logged without
        // stopping the remaining groups.
        if (groupCursor.moveToFirst()) {
            do {
                String groupId = groupCursor.getString(0);
                String groupSourceId = groupCursor.getString(1);
                try {
                    // A membership row names its group either by row id in data1 or by the group's
                    // source id, so both are matched.
                    Cursor memberCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"display_name", "lookup"}, "mimetype = ? AND (data1 = ? OR group_sourceid = ?)", new String[]{"vnd.android.cursor.item/group_membership", groupId, groupSourceId}, null);
                    if (memberCursor.moveToFirst()) {
                        do {
                            String displayName = memberCursor.getString(0);
                            String lookupKey = memberCursor.getString(1);
                            // A continue inside this do-while jumps to the while condition, so the
                            // cursor still moves on to the next row.
                            if (hashMap.containsKey(lookupKey)) continue;
                            if (TextUtils.isEmpty(displayName)) continue;
                            // The e-mail check runs last in every stage because it issues one more
                            // query per contact.
                            if (!this.isEmailUnused(context, lookupKey, emailPattern)) continue;
                            hashMap.put(lookupKey, lookupKey);
                            // The names list is read only for its size, which caps the last two
                            // stages.
                            names.add(displayName);
                        } while (memberCursor.moveToNext());
                    }
                    memberCursor.close();
                }
                catch (Exception exception) {
                    Logger.error("LoadContactsTask", "Could not run contacts query", exception);
                }
            } while (groupCursor.moveToNext());
        }
        groupCursor.close();
        // Contacts with a phone number whose name is one of the family nicknames
        String[] nicknameProjection = new String[]{"lookup", "display_name"};
        // Builds a selection such as (display_name LIKE 'Mom' OR display_name LIKE 'Dad') AND
        // has_phone_number > 0; sqlEscapeString quotes each nickname, and any % or _ inside a
        // nickname still acts as a LIKE wildcard.
        StringBuilder nicknameSelection = new StringBuilder();
        nicknameSelection.append("(");
        String[] nicknames = context.getResources().getStringArray(R.array.family_nicknames);
        for (int i = 0; i < nicknames.length; i++) {
            if (i > 0) {
                nicknameSelection.append(" OR ");
            }
            nicknameSelection.append("display_name LIKE ").append(DatabaseUtils.sqlEscapeString(nicknames[i]));
        }
        StringBuilder fullSelection = nicknameSelection.append(") AND has_phone_number > 0");
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, nicknameProjection, fullSelection.toString(), null, null);
            if (cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(1);
                    String lookupKey = cursor.getString(0);
                    if (hashMap.containsKey(lookupKey)) continue;
                    if (TextUtils.isEmpty(displayName)) continue;
                    if (!this.isEmailUnused(context, lookupKey, emailPattern)) continue;
                    hashMap.put(lookupKey, lookupKey);
                    names.add(displayName);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception exception) {
            Logger.error("LoadContactsTask", "Could not run contacts query", exception);
        }
        // Contacts sharing the family name, except those whose name contains the user's own name
        String[] familyNameProjection = new String[]{"lookup", "data1"};
        if (!TextUtils.isEmpty(namePattern)) {
            String[] familyNameArgs = new String[]{"vnd.android.cursor.item/name", namePattern};
            try {
                // In a structured-name row, data3 holds the family name and data1 the display name
                // that is added to the list.
                Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, familyNameProjection, "mimetype = ? AND data3 like ? AND in_visible_group > 0", familyNameArgs, null);
                if (cursor.moveToFirst()) {
                    do {
                        String displayName = cursor.getString(1);
                        String lookupKey = cursor.getString(0);
                        if (hashMap.containsKey(lookupKey)) continue;
                        if (TextUtils.isEmpty(displayName)) continue;
                        // With ownName "Sam", both "Sam Lee" and "Samantha Lee" are skipped, while
                        // "Alex Lee" is kept.
                        if (!TextUtils.isEmpty(ownName) && displayName.toLowerCase().contains(ownName.toLowerCase())) continue;
                        if (!this.isEmailUnused(context, lookupKey, emailPattern)) continue;
                        hashMap.put(lookupKey, lookupKey);
                        names.add(displayName);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            catch (Exception exception) {
                Logger.error("LoadContactsTask", "Could not run contacts query", exception);
            }
        }
        // Frequently contacted contacts, while fewer than 10 names were found
        try {
            // The cap of 10 is checked before the first row and after each one; with 8 names from
            // earlier stages, at most 2 are added here, and with 10 or more the loop never runs.
            // The first three stages are uncapped.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"lookup", "display_name"}, "times_contacted > 3 AND in_visible_group > 0 AND has_phone_number > 0", null, "times_contacted DESC");
            if (cursor.moveToFirst() && names.size() < 10) {
                do {
                    String lookupKey = cursor.getString(0);
                    if (hashMap.containsKey(lookupKey)) continue;
                    String displayName = cursor.getString(1);
                    if (TextUtils.isEmpty(displayName)) continue;
                    if (!this.isEmailUnused(context, lookupKey, emailPattern)) continue;
                    hashMap.put(lookupKey, lookupKey);
                    names.add(displayName);
                } while (cursor.moveToNext() && names.size() < 10);
            }
            cursor.close();
        }
        catch (Exception exception) {
            Logger.error("LoadContactsTask", "Could not run contacts query", exception);
        }
        // Starred contacts, while fewer than 10 names were found
        try {
            // This stage has the same cap, so starred contacts are reached only if the frequent
            // contacts left room.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"lookup", "display_name"}, "starred > 0 AND has_phone_number > 0", null, null);
            if (cursor.moveToFirst() && names.size() < 10) {
                do {
                    String lookupKey = cursor.getString(0);
                    if (hashMap.containsKey(lookupKey)) continue;
                    String displayName = cursor.getString(1);
                    if (TextUtils.isEmpty(displayName)) continue;
                    if (!this.isEmailUnused(context, lookupKey, emailPattern)) continue;
                    hashMap.put(lookupKey, lookupKey);
                    names.add(displayName);
                } while (cursor.moveToNext() && names.size() < 10);
            }
            cursor.close();
        }
        catch (Exception exception) {
            Logger.error("LoadContactsTask", "Could not run contacts query.", exception);
        }
        return hashMap;
    }

    /*
     * Returns false only when the contact has an e-mail address matching the given pattern.
     */
    private boolean isEmailUnused(Context context, String lookupKey, String emailPattern) {
        boolean unused = true;
        // With no pattern, no query runs and every contact counts as unused.
        if (!TextUtils.isEmpty(emailPattern)) {
            // The pattern is handed to LIKE as given, so the caller supplies any % wildcards.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"}, "mimetype = ? AND lookup = ? AND data1 LIKE ?", new String[]{"vnd.android.cursor.item/email_v2", lookupKey, emailPattern}, null);
            try {
                // A single matching row is enough to mark the contact as using such an address.
                unused = cursor.getCount() == 0;
            }
            finally {
                cursor.close();
            }
        }
        return unused;
    }

    protected Void loadContacts(Void ... params) {
        // The list passed here is discarded; collectContacts needs it only to count names against
        // its cap.
        HashMap<String, String> recommendedLookups = this.collectContacts(this.context, this.ownName, this.namePattern, this.emailPattern, new ArrayList<String>());
        ArrayList<LetterContactsPair> sections = this.groupByLetter(this.context, recommendedLookups);
        int sectionCount = sections.size();
        if (sectionCount > 0) {
            LetterContactsPair letterContactsPair = sections.get(0);
            // The leading section is recognised by its title, the same string groupByLetter gives
            // the recommended section.
            if (letterContactsPair != null && letterContactsPair.letter.equals(this.context.getString(R.string.intro_recommended))) {
                ArrayList<LetterContactsPair> recommended = new ArrayList<LetterContactsPair>();
                recommended.add(letterContactsPair);
                // The section is wrapped in a one-element list, so both keys carry the same type.
                // When there is no recommended section, this key is never put.
                this.getResultBundle().putParcelableArrayList("EXTRA_RECOMMENDED_CONTACTS", recommended);
                sections.remove(0);
            }
        }
        // This entry holds only the letter sections, in query order, and may be an empty list.
        this.getResultBundle().putParcelableArrayList("EXTRA_ALL_CONTACTS", sections);
        // The result travels in the bundle, so the return value carries nothing.
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Casts the generic parameter array back to the Void[] that loadContacts takes.
        Void[] arrvoid = (Void[])params;
        return this.loadContacts(arrvoid);
    }

    public static class LetterContactsPair
    implements Parcelable {
        public static final Parcelable.Creator<LetterContactsPair> CREATOR = new LetterContactsPairCreator();
        public ArrayList<Contact> contacts;
        public String letter;

        /**
         * Reads the fields in the same order writeToParcel writes them: the letter first, then the
         * contact list through Contact.CREATOR. Changing one order without the other corrupts the
         * data.
         */
        public LetterContactsPair(Parcel parcel) {
            this.letter = parcel.readString();
            this.contacts = new ArrayList<Contact>();
            parcel.readTypedList(this.contacts, Contact.CREATOR);
        }

        public LetterContactsPair(String letter, ArrayList<Contact> contacts) {
            this.letter = letter;
            this.contacts = contacts;
        }

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.letter);
            parcel.writeTypedList(this.contacts);
        }
    }
}
