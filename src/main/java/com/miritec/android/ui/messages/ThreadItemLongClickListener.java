/*
 * Reads the pressed thread before the confirmation dialog is shown, so confirming deletes that
 * thread even if the list has changed in the meantime. The deletion goes through the activity's
 * bound messaging service; while no service is bound, confirming does nothing.
 */
package com.miritec.android.ui.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.MessageThread;

/**
 * A long press on a thread offers to delete the conversation.
 */
class ThreadItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final MessageThreadListActivity activity;

    ThreadItemLongClickListener(MessageThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final MessageThread thread = activity.adapter.getThread(position);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.delete_conversation)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The service field is cleared on disconnect, so it is checked when the
                        // user confirms, not when the row was pressed.
                        if (activity.messagingService != null) {
                            activity.messagingService.deleteThread2(thread.id);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
        // Consuming the long press keeps the list from also treating it as a click.
        return true;
    }
}
