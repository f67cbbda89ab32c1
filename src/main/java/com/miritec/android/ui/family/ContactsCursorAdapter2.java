/*
 * Gives the resend form its own subclass of the contacts adapter; it maps the cursor's columns to
 * the layout exactly as ContactsCursorAdapter does.
 */
package com.miritec.android.ui.family;

import android.content.Context;
import android.database.Cursor;

/**
 * The phone's contacts by name, for the resend form.
 */
class ContactsCursorAdapter2 extends ContactsCursorAdapter {

    ContactsCursorAdapter2(ResendInviteActivity activity, Context context, int layout, Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to);
    }
}
