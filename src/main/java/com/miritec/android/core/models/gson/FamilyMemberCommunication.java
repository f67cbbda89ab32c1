/*
 * Holds one immutable contact entry of a member, made of a value, a type and a channel. Gson
 * builds it from JSON through reflection, and CREATOR rebuilds it from a Parcel with the private
 * constructor.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public final class FamilyMemberCommunication implements Parcelable {
	
	/**
	 * JSON accepts either "Email" or "EMAIL" and either "Voice" or "VOICE"; Gson writes the first
	 * form.
	 */
	public enum Channel {
		@SerializedName(value = "Email", alternate = "EMAIL")
		EMAIL,
		@SerializedName(value = "Voice", alternate = "VOICE")
		VOICE,
	}
	
	public final String value;
	public final String type;
	public final Channel channel;
	
	private FamilyMemberCommunication(Parcel in) {
		value = in.readString();
		type = in.readString();
		String channelName = in.readString();
		// The parcel stores the enum name(), so valueOf reads it back, and a null channel
		// round-trips as null; a name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		channel = channelName == null ? null : Channel.valueOf(channelName);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
		dest.writeString(type);
		// A null channel is written as a null string.
		dest.writeString(channel == null ? null : channel.name());
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} 
		
		if (!(o instanceof FamilyMemberCommunication)) {
			return false;
		}
		
		FamilyMemberCommunication rhs = (FamilyMemberCommunication) o;
		// TextUtils.equals treats two null strings as equal, and hashCode combines the same three
		// fields, so equal entries hash alike.
		return (TextUtils.equals(value, rhs.value) && 
		        TextUtils.equals(type, rhs.type) && 
		        channel == rhs.channel);
	}
	
	@Override
	public int hashCode() {
	    int result = 17;
	    result = 31 * result + (value == null ? 0 : value.hashCode());
	    result = 31 * result + (type == null ? 0 : type.hashCode());
	    result = 31 * result + (channel == null ? 0 : channel.hashCode());
	    return result;
	}
	
	
    
    public static final Parcelable.Creator<FamilyMemberCommunication> CREATOR 
            = new Parcelable.Creator<FamilyMemberCommunication>() {
        public FamilyMemberCommunication createFromParcel(Parcel in) {
            return new FamilyMemberCommunication(in);
        }

        public FamilyMemberCommunication[] newArray(int size) {
            return new FamilyMemberCommunication[size];
        }
    };
}
