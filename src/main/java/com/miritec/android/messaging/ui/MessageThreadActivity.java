/*
 * Shows the messages of a two-person thread and sends new ones through the bound MessagingService.
 * onCreate looks up the active member and the other member, builds the participant map and the
 * list, then binds the service. Once the service connects, reload finds the thread and fills the
 * list, and every data change does the same. Until the service is bound, sending and reloading do
 * nothing. threadId is set only by reload and is passed to sendTextMessage as it stands, null
 * included.
 */
package com.miritec.android.messaging.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Message;
import com.miritec.android.core.models.gson.MessageThread;
import com.miritec.android.messaging.MessagingService;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ParticipantMap;

import java.util.ArrayList;

/**
 * The conversation of the user with one member of a circle: the messages so far, oldest first, and
 * a box to send a text. The thread is the stored one of just these two people; until it exists
 * the first message creates it.
 */
public class MessageThreadActivity extends NewBaseFragmentActivity {
    private static final String EXTRA_CIRCLE_ID = "MessageThreadActivity.EXTRA_CIRCLE_ID";
    private static final String EXTRA_MEMBER_ID = "MessageThreadActivity.EXTRA_MEMBER_ID";
    private static final String EXTRA_SHOW_KEYBOARD = "MessageThreadActivity.EXTRA_SHOW_KEYBOARD";

    private String circleId;
    /**
     * Both members, keyed by member id with their first names. Filled once in onCreate and passed
     * unchanged to every find and send.
     */
    private final ParticipantMap<String, MessageThread.Participant> participants = new ParticipantMap<>();
    /**
     * Written by each reload. It is null before the first reload and whenever findOrCreateThread
     * returned null.
     */
    private String threadId;
    /**
     * Set on connect and cleared on disconnect; every use checks it for null first.
     */
    private MessagingService service;
    private ArrayAdapter<Message> adapter;
    /**
     * True only once bind was called, so onDestroy skips unbind when onCreate returned early.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binders of any other kind are ignored, leaving service null.
            if (binder instanceof MessagingService.LocalBinder) {
                service = ((MessagingService.LocalBinder) binder).getService();
                // The first load happens here, not in onCreate, because the thread can only be
                // found through the service.
                reload();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Send taps and reloads become no-ops until the service connects again.
            service = null;
        }
    };

    /**
     * The conversation with the member in the circle; newTask when started from outside the app's
     * screens (the home-screen widget). The thread is found from the two people, so threadId
     * needs no extra.
     */
    public static Intent createIntent(Context context, String circleId, String threadId, String memberId,
                                      boolean showKeyboard, boolean newTask) {
        Intent intent = new Intent(context, MessageThreadActivity.class);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_SHOW_KEYBOARD, showKeyboard);
        if (newTask) {
            // Required when context is not an activity. start always passes false, so its context
            // should be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void start(Context context, String circleId, String memberId, boolean showKeyboard) {
        context.startActivity(createIntent(context, circleId, null, memberId, showKeyboard, false));
    }

    @Override
    public int getLayout() {
        return R.layout.message_thread;
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[]{".MessagingService.MESSAGING_UPDATE"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        circleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);
        FamilyMember me = CircleManager.getInstance(this).getActiveMember();
        // A missing circle, or a member id that is not in the circle, gives null here.
        FamilyMember member = CircleManager.getInstance(this).getCircle(circleId) != null
                ? CircleManager.getInstance(this).getCircle(circleId).getFamilyMember(getIntent().getStringExtra(EXTRA_MEMBER_ID)) : null;
        // The return matters: without it the rest of onCreate would run with a null member. bound
        // stays false, so onDestroy does not unbind.
        if (me == null || member == null) {
            finish();
            return;
        }
        participants.put(me.id, new MessageThread.Participant(me.firstName));
        participants.put(member.id, new MessageThread.Participant(member.firstName));
        setTitle(member.firstName);

        // simple_list_item_2, with text1 as the field the base adapter fills from toString.
        // getView then overwrites text1 with the sender's name and fills text2 with the message
        // text.
        adapter = new ArrayAdapter<Message>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Message message = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(message.senderName);
                ((TextView) view.findViewById(android.R.id.text2)).setText(message.text);
                return view;
            }
        };
        ((ListView) findViewById(R.id.message_list)).setAdapter(adapter);

        final EditText input = (EditText) findViewById(R.id.message_input);
        // Focusing the input is how the keyboard extra takes effect.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_KEYBOARD, false)) {
            input.requestFocus();
        }
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a blank or whitespace-only text is never sent. While the
                // service is unbound a tap does nothing and the text stays in the box.
                String text = input.getText().toString().trim();
                if (service != null && !TextUtils.isEmpty(text)) {
                    service.sendTextMessage(circleId, threadId, participants, text, Analytics.MetricEvent.TEXT);
                    // The box is cleared only once the text was handed to the service.
                    input.setText(null);
                }
            }
        });
        MessagingService.bind(this, connection);
        bound = true;
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            MessagingService.unbind(this, connection);
        }
        super.onDestroy();
    }

    @Override
    protected void invalidateData(Intent intent) {
        // Any data change reloads the whole list, which also picks up a thread created by the
        // first send.
        reload();
    }

    /** Finds the thread (it may have been created meanwhile) and shows its messages. */
    private void reload() {
        // Updates can arrive before the service connects; the reload in onServiceConnected covers
        // them later.
        if (service == null) {
            return;
        }
        // Asked again on every reload, since the thread may have been created after the last one.
        // A null result leaves the list empty.
        threadId = service.findOrCreateThread(circleId, participants);
        // Clearing and re-adding everything keeps the list equal to the store after each update.
        adapter.clear();
        if (threadId != null) {
            ArrayList<Message> messages = MessageStore.getInstance(this).getMessages(threadId);
            adapter.addAll(messages);
            if (!messages.isEmpty()) {
                // Messages come oldest first, so the last one is the newest. Only that one is
                // marked read, with its id and its sender; an empty thread marks nothing.
                Message last = messages.get(messages.size() - 1);
                service.markMessageRead(threadId, last.id, last.senderId);
            }
        }
    }
}
