/*
 * Shows the participants of a message thread in a list, taken from a participant map that the
 * caller passes as a serialized intent extra. start puts the map under EXTRA_PEOPLE. onCreate
 * reads it back, splits it into parallel id and participant lists, and attaches
 * ParticipantsAdapter to the list view. If there is no active circle or no extra, the screen shows
 * a generic error toast and finishes.
 */
package com.miritec.android.ui.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.MessageThread;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.views.RoundAvatarView;
import com.miritec.android.shared.utils.ParticipantMap;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewThreadPeopleActivity extends NewBaseFragmentActivity {

    private BaseAdapter participantAdapter = new ParticipantsAdapter(this);
    ArrayList<String> participantIds;
    ArrayList<MessageThread.Participant> participants;
    Circle circle;

    public static void start(Context context, ParticipantMap<String, MessageThread.Participant> people) {
        Intent intent = new Intent(context, ViewThreadPeopleActivity.class);
        intent.putExtra("EXTRA_PEOPLE", people);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.message_thread_view_people;
    }

    /**
     * Holds one row's avatar and name views so they are looked up once for each row view.
     */
    static class ParticipantViewHolder {

        public RoundAvatarView avatar;
        public TextView participantName;

        public ParticipantViewHolder(View row) {
            avatar = (RoundAvatarView) row.findViewById(R.id.avatar);
            participantName = (TextView) row.findViewById(R.id.participant);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.people));
        circle = CircleManager.getInstance(this).getActiveCircle();
        HashMap<String, MessageThread.Participant> people = (HashMap<String, MessageThread.Participant>) getIntent().getSerializableExtra(
                "EXTRA_PEOPLE");
        if (circle != null && people != null) {
            // Both lists come from the same unmodified HashMap, whose keySet and values iterate in
            // the same order, so index i in each list refers to the same entry.
            participantIds = new ArrayList<String>(people.keySet());
            participants = new ArrayList<MessageThread.Participant>(people.values());
            ListView list = ((ListView) findViewById(android.R.id.list));
            list.setAdapter(participantAdapter);
        } else {
            Toast.makeText(getApplicationContext(), R.string.plus_generic_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
