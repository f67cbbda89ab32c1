/*
 * Filters the Contacts table by display-name prefix for each typed constraint, sorted by name, and
 * shows the display name as the completion text; firstData reads a single entry from a contact's
 * Data rows.
 */
package com.miritec.android.ui.family;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.SimpleCursorAdapter;

/**
 * The phone's contacts whose name starts with what is typed, for the invite form's name fields;
 * it sets itself on both of them.
 */
class ContactsCursorAdapter extends SimpleCursorAdapter {
    private final Context context;

    /**
     * Attaching itself from the constructor means one adapter, and so one cursor, serves both name
     * fields.
     */
    ContactsCursorAdapter(AddFamilyActivity activity, Context context, int layout, Cursor cursor, String[] from, int[] to) {
        this(context, layout, cursor, from, to);
        activity.firstNameField.setAdapter(this);
        activity.lastNameField.setAdapter(this);
    }

    ContactsCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to, 0);
        this.context = context;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint becomes an empty prefix, so the pattern is just "%" and matches every
        // contact with a name.
        String typed = constraint == null ? "" : constraint.toString();
        // A null projection returns every column, including the DISPLAY_NAME that convertToString
        // reads.
        return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[] {typed + "%"},
                ContactsContract.Contacts.DISPLAY_NAME);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
    }

    /** The contact's first entry of this kind (an email or phone number); "" when it has none. */
    static String firstData(Context context, long contactId, String mimeType) {
        Cursor data = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {String.valueOf(contactId), mimeType}, null);
        if (data == null) {
            return "";
        }
        try {
            // The cursor is closed in finally even if getString throws; the query sets no order,
            // so which entry counts as first is up to the provider.
            return data.moveToFirst() ? data.getString(0) : "";
        } finally {
            data.close();
        }
    }
}
