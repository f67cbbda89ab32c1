/*
 * Binds rows from a cursor while leaving out ids kept in a hidden set, so positions seen by the
 * RecyclerView count only rows that are not hidden. Every position lookup walks the cursor from
 * its first row and skips hidden ids, which also moves the shared cursor. Setting a new cursor
 * forgets all hidden ids. Taps reach the ItemListener given to the adapter.
 */
package com.miritec.android.ui.notification_center;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritec.android.models.gson.Notification;

import java.util.HashSet;
import java.util.Set;

/**
 * The rows of the notification center, from a NotificationDatabase cursor: the text and how long
 * ago. A dismissed row is hidden at once, before the dismissal is stored.
 */
class NotificationCenterAdapter extends RecyclerView.Adapter<NotificationCenterAdapter.Row> {
    interface ItemListener {
        void onItemClicked(Notification notification);
    }

    private final Context context;
    private Cursor cursor;
    /**
     * Ids of rows dismissed since the current cursor was set; getItemCount subtracts this set's
     * size, so each id is expected to match exactly one cursor row.
     */
    private final Set<String> hidden = new HashSet<>();
    private ItemListener listener;

    NotificationCenterAdapter(Context context) {
        this.context = context;
    }

    void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    void setCursor(Cursor cursor) {
        this.cursor = cursor;
        hidden.clear();
    }

    /** Hides the row; answers its notification. */
    Notification hide(int position) {
        Notification notification = getNotification(position);
        // The id is added before notifyItemRemoved, so the count and positions the list reads
        // afterwards already leave the row out.
        hidden.add(notification.id);
        notifyItemRemoved(position);
        return notification;
    }

    Notification getNotification(int position) {
        int row = -1;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // row counts only rows that are not hidden; for example, ids a, b, c with b hidden map
            // position 1 to c. The cursor must have an id column.
            if (!hidden.contains(cursor.getString(cursor.getColumnIndex("id"))) && ++row == position) {
                return new Notification(cursor);
            }
        }
        // Reached when position is at or past the number of rows that are not hidden.
        throw new IndexOutOfBoundsException("No notification at " + position);
    }

    @Override
    public int getItemCount() {
        // A missing or closed cursor shows as empty; otherwise the count is the cursor's rows
        // minus the hidden ones.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount() - hidden.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        final Notification notification = getNotification(position);
        row.message.setText(notification.message);
        // created is multiplied by 1000 because DateUtils takes milliseconds, so created holds
        // seconds.
        row.time.setText(DateUtils.getRelativeTimeSpanString(notification.created * 1000L));
        // The listener field is read at tap time, not at bind time, so a listener set after
        // binding still gets the taps.
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(notification);
                }
            }
        });
        // Taps reach the row through the list's SwipeTouchListener, which sees every touch only
        // while no row takes them.
        row.itemView.setClickable(false);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView message;
        final TextView time;

        Row(View view) {
            super(view);
            message = (TextView) view.findViewById(android.R.id.text1);
            time = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
