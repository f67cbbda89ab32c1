/*
 * Shows the rows of a reminders cursor in a two-line list, with the title on top and below it a
 * done label, the formatted start time or nothing. The cursor and the circle and user ids are set
 * from outside. Each row is read fresh from the cursor by position, so the cursor must stay open
 * while the list shows it.
 */
package com.miritec.android.reminders;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.models.gson.ReminderData;

/**
 * The rows of the reminders list: the title, and when it is due or that it is done.
 */
class ReminderListAdapter extends BaseAdapter {
    private final Context context;
    private Cursor cursor;
    private String circleId;
    private String userId;

    ReminderListAdapter(Context context) {
        this.context = context;
    }

    void setCircleAndUserIds(String circleId, String userId) {
        this.circleId = circleId;
        this.userId = userId;
    }

    String getCircleId() {
        return circleId;
    }

    void setCursor(Cursor cursor) {
        // The previous cursor is replaced without being closed, and the list redraws from the new
        // one.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A missing or closed cursor shows an empty list, so getItem and getItemId are never asked
        // for a row.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public ReminderData getItem(int position) {
        // This moves the shared cursor, so the ReminderData is built at once, before any other
        // position is read.
        cursor.moveToPosition(position);
        return new ReminderData(cursor);
    }

    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        // Column 0 is _id in REMINDER_PROJECTION order, which is the id ReminderItemClickListener
        // opens.
        return cursor.getLong(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; both of its text views are overwritten below, so no old text
        // stays.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ReminderData reminder = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(reminder.getTitle());
        String when;
        // A completed reminder shows the done label even when it also has a start time.
        if (reminder.getLastCompletedDateTime() != null) {
            when = context.getString(R.string.reminder_done);
        } else if (reminder.getStartDateTime() != null) {
            // The stored time is in seconds and DateUtils wants milliseconds, so 90 becomes 90000.
            when = DateUtils.formatDateTime(context, reminder.getStartDateTime() * 1000L,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        } else {
            when = "";
        }
        ((TextView) view.findViewById(android.R.id.text2)).setText(when);
        return view;
    }
}
