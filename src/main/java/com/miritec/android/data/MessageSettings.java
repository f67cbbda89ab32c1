/*
 * Carries four delivery toggles across process boundaries as a Parcelable.
 */
package com.miritec.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageSettings implements Parcelable {

	public static final Parcelable.Creator<MessageSettings> CREATOR = new MessageSettingsCreator();
	
	public boolean pushEnabled;
	public boolean emailEnabled;
	public boolean smsEnabled;
	public boolean soundEnabled;

	public MessageSettings() {
		super();
	}

	public MessageSettings(Parcel in) {
		// Each boolean travels as an int, 1 for true and 0 for false, and any positive value reads
		// back as true. The read order must match writeToParcel.
		this.pushEnabled = in.readInt() > 0;
		this.emailEnabled = in.readInt() > 0;
		this.smsEnabled = in.readInt() > 0;
		this.soundEnabled = in.readInt() > 0;
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.pushEnabled ? 1 : 0);
		out.writeInt(this.emailEnabled ? 1 : 0);
		out.writeInt(this.smsEnabled ? 1 : 0);
		out.writeInt(this.soundEnabled ? 1 : 0);
	}

}
