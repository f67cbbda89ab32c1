/*
 * Adapts a cursor of message threads to two-line rows, parsing each row into a MessageThread both
 * when a row is bound and when another class asks for a position. The circle id is kept beside the
 * cursor: it is set at creation, can be changed later, and is only stored and handed back here.
 */
package com.miritec.android.ui.messages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritec.android.core.models.gson.MessageThread;

/**
 * The rows of the thread list: who is in the thread, and its last message (bold until read).
 */
class MessageThreadAdapter extends CursorAdapter {
    private String circleId;

    MessageThreadAdapter(Context context, String circleId, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.circleId = circleId;
    }

    void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    String getCircleId() {
        return circleId;
    }

    /** The thread of the row. */
    MessageThread getThread(int position) {
        // CursorAdapter.getItem moves the shared cursor to this position and returns it, so the
        // MessageThread is built from that row.
        return new MessageThread((Cursor) getItem(position));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessageThread thread = new MessageThread(cursor);
        ((TextView) view.findViewById(android.R.id.text1)).setText(thread.getParticipantsString());
        TextView last = (TextView) view.findViewById(android.R.id.text2);
        last.setText(thread.message.text);
        // Both weights are set on every bind because rows are recycled; without this, a row that
        // was once bold would stay bold when it later shows a read thread.
        last.setTypeface(null, thread.message.read ? Typeface.NORMAL : Typeface.BOLD);
    }
}
