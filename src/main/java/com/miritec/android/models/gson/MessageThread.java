/*
 * Summarises one conversation: its id, its circle, the participants keyed by id, and the latest
 * message. It is built from a database row, from a Parcel, or from plain values. The cursor
 * constructor unpacks a packed participants column and the last_message_* columns. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 * getParticipantsString joins participant names for display.
 */
package com.miritec.android.models.gson;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miritec.android.utils.Copyable;
import com.miritec.android.utils.SerializableMap;

public class MessageThread implements Parcelable {

	public String id;
	public String circleId;
	public SerializableMap<String,Participant> names;
	public Message message;

	public MessageThread(){}
	
	/**
	 * Reads in writeToParcel's order: id, circleId, the names map, then message id, sender id,
	 * text, timestamp and read flag. Only these message fields travel through the parcel.
	 */
	public MessageThread(Parcel in) {
		id = in.readString();
		circleId = in.readString();
		names = new SerializableMap<String, Participant>();
		// Participant's class loader is passed so the map values can be rebuilt from the parcel.
		in.readMap(names, Participant.class.getClassLoader());
		message = new Message();
		message.id = in.readString();
		message.senderId = in.readString();
		message.text = in.readString();
		message.timestamp = in.readLong();
		message.read = in.readInt() > 0;
	}
	
	/**
	 * The message is not set here and stays null.
	 */
	public MessageThread(String id, String circleId, SerializableMap<String, Participant> names) {
		this.id = id;
		this.circleId = circleId;
		this.names = names;
	}
	
	/**
	 * getColumnIndex results are used without a -1 check, so the projection must contain every
	 * column read below.
	 */
	public MessageThread(Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndex("_id"));
		circleId = cursor.getString(cursor.getColumnIndex("circle_id"));
		String concatenatedIdsAndNames = cursor.getString(cursor.getColumnIndex("concatenated_participants"));
		names = new SerializableMap<String, MessageThread.Participant>();
		// Participants are stored as comma-separated "id:name" pairs
		if (!TextUtils.isEmpty(concatenatedIdsAndNames)) {
			// "u1:Ann,u2:Bob" becomes {u1 → Ann, u2 → Bob}. A piece that does not split into
			// exactly two parts is skipped, such as "u3" or "u4:A:B" (a name containing a colon).
			// A repeated id overwrites the earlier name.
			String idsAndNames[] = concatenatedIdsAndNames.split(",");
			for (String currentIdAndName: idsAndNames) {
				String IdAndName[] = currentIdAndName.split(":");
				if (IdAndName.length == 2)
					names.put(IdAndName[0], new Participant(IdAndName[1]));
			}
		}
		message = new Message();
		message.id = cursor.getString(cursor.getColumnIndex("last_message_id"));
		message.senderId = cursor.getString(cursor.getColumnIndex("last_message_sender_id"));
		message.senderName = cursor.getString(cursor.getColumnIndex("last_message_sender_name"));
		message.text = cursor.getString(cursor.getColumnIndex("last_message_content"));
		message.timestamp = cursor.getLong(cursor.getColumnIndex("last_message_sent_at"));
		// Any positive integer counts as true for both flags.
		message.failedToSend = cursor.getInt(cursor.getColumnIndex("last_message_failed_to_send")) > 0;
		message.read = cursor.getInt(cursor.getColumnIndex("last_message_read")) > 0;
	}
	
	/**
	 * Adds ", " after each non-empty name in the map's iteration order, then cuts off the last
	 * separator. Ann and Bob give "Ann, Bob, " and then "Ann, Bob"; no names give "".
	 */
	public String getParticipantsString() {
		StringBuilder result = new StringBuilder();
		for (Participant currentParticipant: names.values()) {
			if (!TextUtils.isEmpty(currentParticipant.name))
				result.append(currentParticipant.name).append(", ");
		}
		return result.length() > 2 ? result.toString().substring(0, result.length()-2) : "";
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(circleId);
		out.writeMap(names);
		out.writeString(message.id);
		out.writeString(message.senderId);
		out.writeString(message.text);
		out.writeLong(message.timestamp);
		// The read flag is written as 1 or 0, matching the > 0 test when reading.
		out.writeInt(message.read?1:0);
	}

	public static final Parcelable.Creator<MessageThread> CREATOR = new Parcelable.Creator<MessageThread>() {
		public MessageThread createFromParcel(Parcel in) {
		    return new MessageThread(in);
		}

		public MessageThread[] newArray(int size) {
		    return new MessageThread[size];
		}
	};
	
	public static class Participant implements Parcelable, Copyable {

		public String name;
		
		public Participant(Parcel in) {
			name = in.readString();
		}
		
		public Participant(String name) {
			this.name = name;
		}

		/**
		 * The copy is a new Participant with the same name string.
		 */
		public Participant clone() {
			return new Participant(name);
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(name);
		}

		public static final Parcelable.Creator<Participant> CREATOR = new Parcelable.Creator<Participant>() {
			public Participant createFromParcel(Parcel in) {
			    return new Participant(in);
			}

			public Participant[] newArray(int size) {
			    return new Participant[size];
			}
		};
	}
}
