/*
 * Reads the tapped row's thread through the activity's adapter and opens the conversation with the
 * first key of the thread's names map that is not the signed-in user's id, in that map's iteration
 * order. If every key is the user's own id, the tap does nothing.
 */
package com.miritec.android.ui.messages;

import android.view.View;
import android.widget.AdapterView;

import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.MessageThread;
import com.miritec.android.messaging.ui.MessageThreadActivity;

/**
 * Opens the conversation of the tapped thread, with its first participant other than the user.
 */
class ThreadItemClickListener implements AdapterView.OnItemClickListener {
    private final MessageThreadListActivity activity;

    ThreadItemClickListener(MessageThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageThread thread = activity.adapter.getThread(position);
        String me = SessionManager.getInstance(activity).getUserId();
        for (String participant : thread.names.keySet()) {
            if (!participant.equals(me)) {
                MessageThreadActivity.start(activity, thread.circleId, participant, false);
                // Returning here opens exactly one conversation even when the thread has several
                // other participants.
                return;
            }
        }
    }
}
