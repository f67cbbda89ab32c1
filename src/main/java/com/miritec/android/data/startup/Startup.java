/*
 * Carries an enabled flag and an optional Creative through a Parcel. The flag is written as 1 or
 * 0, and only exactly 1 reads back as true.
 */
package com.miritec.android.data.startup;

import android.os.Parcel;
import android.os.Parcelable;

public class Startup implements Parcelable {
	private boolean enabled = false;
	private Creative creative = null;
	
	public Startup() {
	}

	public Startup(Parcel in) {
		enabled = (in.readInt()==1);
		creative = in.readParcelable(Creative.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(enabled?1:0);
		// The caller's flags are passed on; a null creative is written as null and reads back as
		// null.
		out.writeParcelable(creative, flags);
	}

	public static final Parcelable.Creator CREATOR = new StartupCreator();
}
