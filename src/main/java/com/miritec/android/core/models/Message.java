/*
 * A chat message that also carries a location through AbstractLocation, along with sender, circle,
 * receivers, text, timestamp and a delivery flag. It is Parcelable: writeToParcel writes the
 * superclass part first and then these fields, the Parcel constructor reads them back in that same
 * order, and CREATOR connects the two.
 */
package com.miritec.android.core.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.map.models.AbstractLocation;

import java.util.ArrayList;

import org.json.JSONArray;

public class Message extends AbstractLocation {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_PANIC = 2;

    /**
     * These are values for flag. A newly built Message has flag 0, which matches neither.
     */
    public static final int FLAG_SENDING = 1;
    public static final int FLAG_FAILED = 2;

    public String messageId;
    public String circleId;
    /**
     * setReceivers fills this with the JSON array text of user ids, or an empty string. It stays
     * null if setReceivers is never called.
     */
    public String receiverIds;
    public String senderUserId;
    public String senderName = null;
    public int type = TYPE_NORMAL;
    public String text;
    public long timestamp;
    public int flag;
    public String id;
    public String source = "mobile device";

    public Message(){};

    public Message(Location l){
        super(l);
    }

    /**
     * Parcelable constructor.
     * @param in parcel to read the message from.
     */
    public Message(Parcel in) {
        // The reads must match writeToParcel field for field, after super(in) consumes the
        // location part. Reordering either side would shift every later value.
        super(in);
        this.messageId = in.readString();
        this.circleId = in.readString();
        this.senderUserId = in.readString();
        this.senderName = in.readString();
        this.receiverIds = in.readString();
        this.type= in.readInt();
        this.text= in.readString();
        this.timestamp= in.readLong();
        this.flag = in.readInt();
        this.source= in.readString();
        this.id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass state is written first so that super(in) in the Parcel constructor reads
        // it back before these fields.
        super.writeToParcel(dest, flags);
        dest.writeString(this.messageId);
        dest.writeString(this.circleId);
        dest.writeString(this.senderUserId);
        dest.writeString(this.senderName);
        dest.writeString(this.receiverIds);
        dest.writeInt(this.type);
        dest.writeString(this.text);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.flag);
        dest.writeString(this.source);
        dest.writeString(this.id);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public String toString() {
        return "ChatMessage [message=" + text + ", receiverIds=" + receiverIds + ", senderUserId="
                + senderUserId + ", messageId=" + messageId + ", timestamp=" + timestamp
                + ", flag=" + flag + ", type=" + type + ", source=" + source + ", loc="
                + super.toString() + "]";
    }

    /**
     * Stores the ids as JSON array text; for example, a list of a and b gives ["a","b"]. A null or
     * empty list gives an empty string rather than "[]".
     */
    public void setReceivers(ArrayList<String> idList) {
        if (idList != null && idList.size() > 0) {
            this.receiverIds = new JSONArray(idList).toString();
        } else {
            this.receiverIds = "";
        }
    }
}
