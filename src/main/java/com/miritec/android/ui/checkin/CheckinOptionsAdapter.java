/*
 * Lists the two option strings in the plain one-line list layout; CHECK_IN and PANIC are their
 * positions, so the array order and the constants must change together.
 */
package com.miritec.android.ui.checkin;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.belroria.android.c.R;

/**
 * The answers to "are you safe?": check in (row 0) or send a panic alert (row 1).
 */
class CheckinOptionsAdapter extends ArrayAdapter<String> {
    static final int CHECK_IN = 0;
    static final int PANIC = 1;

    CheckinOptionsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, new String[] {
                context.getString(R.string.checkin_option_safe), context.getString(R.string.checkin_option_help)});
    }
}
