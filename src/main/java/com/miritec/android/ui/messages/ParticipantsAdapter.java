/*
 * Shows the participants held on ViewThreadPeopleActivity, reading that activity's participants,
 * participantIds and circle each time a row is built. The participants and participantIds lists
 * are read at the same position, so they must keep the same length and order. Rows are recycled
 * through a ParticipantViewHolder kept in the view's tag.
 */
package com.miritec.android.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;

/**
 * The rows of a thread's participants: their avatar (from the circle, when they are in it) and
 * name.
 */
class ParticipantsAdapter extends BaseAdapter {
    private final ViewThreadPeopleActivity activity;

    ParticipantsAdapter(ViewThreadPeopleActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Null participants count as an empty list; the other methods assume the list is set.
        return activity.participants == null ? 0 : activity.participants.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.participants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewThreadPeopleActivity.ParticipantViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.message_thread_people_row, parent, false);
            holder = new ViewThreadPeopleActivity.ParticipantViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewThreadPeopleActivity.ParticipantViewHolder) row.getTag();
        }
        holder.participantName.setText(activity.participants.get(position).name);
        FamilyMember member = activity.circle.getFamilyMember(activity.participantIds.get(position));
        // INVISIBLE rather than GONE keeps the avatar's space, so names stay aligned whether or
        // not the person is in the circle; both states are set because rows are reused.
        holder.avatar.setVisibility(member != null ? View.VISIBLE : View.INVISIBLE);
        if (member != null) {
            holder.avatar.setFamilyMember(member);
        }
        return row;
    }
}
