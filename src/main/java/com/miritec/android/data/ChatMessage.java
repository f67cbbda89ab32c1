/*
 * Holds a chat message that also carries a map location. It is written to and read from a Parcel
 * by handling the parent's fields first and then its own.
 */
package com.miritec.android.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.map.models.MapLocation;

public class ChatMessage extends MapLocation {

	public static final Parcelable.Creator<ChatMessage> CREATOR = new ChatMessageCreator();

	public String senderUserId;
	public String messageId;
	public long timestamp;
	public int flag;
	public int type=0;
	public String message;
	/**
	 * A default that the Parcel constructor replaces with whatever was written.
	 */
	public String source = "mobile device";

	public ChatMessage() {
		super();
	}
	
	public ChatMessage(Location location) {
		super(location);
	}
	
	/**
	 * The fields are read in exactly the order writeToParcel writes them. Changing either order
	 * alone would misread every field that follows.
	 */
	public ChatMessage(Parcel in) {
		super(in);
		messageId = in.readString();
		senderUserId = in.readString();
		
		type = in.readInt();
		message = in.readString();
		timestamp = in.readLong();
		flag = in.readInt();
		source = in.readString();		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeString(messageId);
		out.writeString(senderUserId);
		
		out.writeInt(type);
		out.writeString(message);
		out.writeLong(timestamp);
		out.writeInt(flag);
		out.writeString(source);
	}

	/**
	 * Assigns the location field inherited from MapLocation directly.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public String toString() {
		return "ChatMessage [message=" + message + ", senderUserId=" + senderUserId
		    + ", messageId=" + messageId + ", timestamp=" + timestamp
		    + ", flag=" + flag + ", type=" + type + ", source=" + source
		    + ", loc=" + location + "]";
	}

	
}
