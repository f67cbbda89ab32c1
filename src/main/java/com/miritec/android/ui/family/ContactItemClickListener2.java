/*
 * Splits the clicked contact's display name into the first and last name fields, and uses the row
 * id to fill email and phone with the contact's first entries.
 */
package com.miritec.android.ui.family;

import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

/**
 * A contact picked in the invite form's name fields fills the form: first and last name, and the
 * contact's first email and phone number.
 */
class ContactItemClickListener2 implements AdapterView.OnItemClickListener {
    private final AddFamilyActivity activity;

    ContactItemClickListener2(AddFamilyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With another adapter type the name is empty, which clears both name fields.
        String name = parent.getAdapter() instanceof ContactsCursorAdapter
                ? ((ContactsCursorAdapter) parent.getAdapter()).convertToString((android.database.Cursor) parent.getItemAtPosition(position)).toString()
                : "";
        // The name is split at its first space, e.g. "Mary Ann Smith" becomes first name "Mary"
        // and last name "Ann Smith"; a single word fills only the first name.
        int space = name.indexOf(' ');
        activity.firstNameField.setText(space < 0 ? name : name.substring(0, space));
        activity.lastNameField.setText(space < 0 ? "" : name.substring(space + 1));
        activity.emailField.setText(ContactsCursorAdapter.firstData(activity, id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        activity.phoneField.setText(ContactsCursorAdapter.firstData(activity, id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
    }
}
