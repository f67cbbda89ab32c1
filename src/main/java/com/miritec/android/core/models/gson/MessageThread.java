/*
 * Models a conversation thread for display: an id, a circle id, a participant map and one summary
 * Message for the latest message. A thread is filled either from a database row or from a Parcel
 * when passed between Android components. From a row, participants arrive as one concatenated
 * column and the last_message_* columns become a partial Message. Only some message fields survive
 * parceling, so a thread rebuilt from a Parcel lacks the sender name, failure flag, activity data
 * and photo.
 */
package com.miritec.android.core.models.gson;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miritec.android.shared.utils.DeepCopyable;
import com.miritec.android.shared.utils.ParticipantMap;

public class MessageThread implements Parcelable
{
    public String id;
    public String circleId;
    /**
     * Keyed by the text before the colon in each concatenated entry, with the text after it as the
     * participant's name.
     */
    public ParticipantMap<String, Participant> names;
    /**
     * Summarizes the last message only, filling a subset of a full Message's fields.
     */
    public Message message;

    public MessageThread()
    {
    }

    public MessageThread(String id, String circleId, ParticipantMap<String, Participant> participants)
    {
        this.id = id;
        this.circleId = circleId;
        this.names = participants;
    }

    public MessageThread(Cursor c)
    {
        this.id = c.getString(c.getColumnIndex("_id"));
        this.circleId = c.getString(c.getColumnIndex("circle_id"));

        final String participantsConcatenated = c.getString(c.getColumnIndex("concatenated_participants"));
        this.names = new ParticipantMap<>();
        // Expects "key:name" pairs separated by commas. Example: "u1:Ann,u2:Bob" gives two
        // participants. A piece such as "u3" or "u4:a:b" is skipped because its split does not
        // give exactly two parts. An empty column leaves the map empty.
        if (!TextUtils.isEmpty(participantsConcatenated)) {
            final String[] participantSplits = participantsConcatenated.split(",");
            for (String participantStr : participantSplits) {
                final String[] keyValue = participantStr.split(":");
                if (keyValue.length == 2) {
                    this.names.put(keyValue[0], new Participant(keyValue[1]));
                }
            }
        }

        this.message = new Message();
        this.message.id = c.getString(c.getColumnIndex("last_message_id"));
        this.message.senderId = c.getString(c.getColumnIndex("last_message_sender_id"));
        this.message.senderName = c.getString(c.getColumnIndex("last_message_sender_name"));
        this.message.text = c.getString(c.getColumnIndex("last_message_content"));
        this.message.timestamp = c.getLong(c.getColumnIndex("last_message_sent_at"));
        this.message.failedToSend = c.getInt(c.getColumnIndex("last_message_failed_to_send")) > 0;
        this.message.read = c.getInt(c.getColumnIndex("last_message_read")) > 0;
        // Reuses Message's readers, so the activity and photo columns are optional here too.
        // getDirectObject and getActivityReceivers are instance methods, which is why the message
        // is created first.
        this.message.userActivityAction = Message.getActivityAction(c);
        this.message.activityDirectObject = this.message.getDirectObject(c);
        this.message.activityReceivers = this.message.getActivityReceivers(c);
        this.message.photo = Message.getPhotoData(c);
    }

    /**
     * Reads must follow the exact order in which writeToParcel writes; changing one side without
     * the other misreads every later field.
     */
    public MessageThread(Parcel in)
    {
        this.id = in.readString();
        this.circleId = in.readString();
        this.names = new ParticipantMap<>();
        // The Participant class loader lets readMap rebuild Participant values.
        in.readMap(this.names, Participant.class.getClassLoader());
        this.message = new Message();
        this.message.id = in.readString();
        this.message.senderId = in.readString();
        this.message.text = in.readString();
        this.message.timestamp = in.readLong();
        this.message.read = in.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Requires message to be non-null. The message is reduced to id, senderId, text, timestamp and
     * read, with read written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.circleId);
        dest.writeMap(this.names);
        dest.writeString(this.message.id);
        dest.writeString(this.message.senderId);
        dest.writeString(this.message.text);
        dest.writeLong(this.message.timestamp);
        dest.writeInt(this.message.read ? 1 : 0);
    }

    public static final Parcelable.Creator<MessageThread> CREATOR = new Parcelable.Creator<MessageThread>() {

        public MessageThread createFromParcel(Parcel in)
        {
            return new MessageThread(in);
        }

        public MessageThread[] newArray(int size)
        {
            return new MessageThread[size];
        }
    };

    public String getParticipantsString()
    {
        // Joins non-empty names with ", " and then drops the final separator. Example: Ann, an
        // unnamed participant and Bob give "Ann, Bob". No named participants give an empty string.
        // The order follows the map's iteration order.
        StringBuilder participants = new StringBuilder();
        for (Participant participant : this.names.values()) {
            if (!TextUtils.isEmpty(participant.name)) {
                participants.append(participant.name).append(", ");
            }
        }

        String str = "";
        if (participants.length() > 2) {
            str = participants.toString();
            str = str.substring(0, str.length() - 2);
        }

        return str;
    }

    /**
     * Parcelable so the participant map can be written to a Parcel. clone returns a new
     * Participant with the same name.
     */
    public static class Participant implements Parcelable, DeepCopyable
    {
        public String name;

        public Participant(String name)
        {
            this.name = name;
        }

        public Participant(Parcel in)
        {
            this.name = in.readString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            parcel.writeString(this.name);
        }

        public static final Creator<Participant> CREATOR = new Creator<Participant>() {

            @Override
            public Participant createFromParcel(Parcel source)
            {
                return new Participant(source);
            }

            @Override
            public Participant[] newArray(int size)
            {
                return new Participant[size];
            }
        };

        @Override
        public Participant clone()
        {
            return new Participant(this.name);
        }
    }

}
