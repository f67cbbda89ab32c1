/*
 * Builds, on tap, a dialog listing the members of the activity's current circle, leaving out the
 * signed-in user and anyone still only invited. Two lists are filled in step, one of members and
 * one of their first names, so the index the dialog reports picks the member whose id opens the
 * conversation.
 */
package com.miritec.android.ui.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.messaging.ui.MessageThreadActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * "New message": pick a member of the circle, then write to them.
 */
class NewMessageButtonListener implements View.OnClickListener {
    private final MessageThreadListActivity activity;

    NewMessageButtonListener(MessageThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Circle circle = CircleManager.getInstance(activity).getCircle(activity.circleId);
        // When no circle is found for the id, the tap does nothing.
        if (circle == null) {
            return;
        }
        String me = SessionManager.getInstance(activity).getUserId();
        // Declared final so the dialog's click handler can read it later; its order must match
        // names.
        final List<FamilyMember> members = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (FamilyMember member : circle.getFamilyMembers()) {
            // Example: members me, A (invited) and B give the one-name list B, and choosing index
            // 0 opens B.
            if (!member.getId().equals(me) && member.getState() != FamilyMember.State.INVITED) {
                members.add(member);
                names.add(member.getFirstName());
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.new_message)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageThreadActivity.start(activity, activity.circleId, members.get(which).getId(), true);
                    }
                })
                .show();
    }
}
