/*
 * Uses the clicked row's id as the contact id and fills the resend form's email and phone fields
 * with that contact's first email and phone entries; a kind the contact lacks empties its field.
 */
package com.miritec.android.ui.family;

import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

/**
 * A contact picked in the resend form fills its email and phone number.
 */
class ContactItemClickListener implements AdapterView.OnItemClickListener {
    private final ResendInviteActivity activity;

    ContactItemClickListener(ResendInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.emailEdit.setText(ContactsCursorAdapter.firstData(activity, id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        activity.phoneEdit.setText(ContactsCursorAdapter.firstData(activity, id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
    }
}
