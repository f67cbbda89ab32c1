/*
 * Carries an accident across process or component boundaries as a Parcel. createFromParcel reads
 * the fields in exactly the order writeToParcel writes them; the confidence goes as its enum name
 * and comes back through valueOf, so a renamed constant cannot be read from an older parcel.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An accident detected during a drive (driveId null outside one), when and where it happened.
 */
public class AccidentInfo implements Parcelable {
    public static final Parcelable.Creator<AccidentInfo> CREATOR = new Parcelable.Creator<AccidentInfo>() {
        @Override
        public AccidentInfo createFromParcel(Parcel in) {
            AccidentInfo info = new AccidentInfo();
            info.accidentId = in.readString();
            info.driveId = in.readString();
            info.timestampMillis = in.readLong();
            info.confidence = GallevoAccidentConfidence.valueOf(in.readString());
            info.location = in.readParcelable(LocationPointWithTimestamp.class.getClassLoader());
            return info;
        }

        @Override
        public AccidentInfo[] newArray(int size) {
            return new AccidentInfo[size];
        }
    };

    public String accidentId;
    public String driveId;
    public long timestampMillis;
    public GallevoAccidentConfidence confidence;
    public LocationPointWithTimestamp location;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accidentId);
        dest.writeString(driveId);
        dest.writeLong(timestampMillis);
        // confidence must be set before writing, since name() is called on it; location may be
        // null, which writeParcelable and readParcelable carry through.
        dest.writeString(confidence.name());
        dest.writeParcelable(location, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
