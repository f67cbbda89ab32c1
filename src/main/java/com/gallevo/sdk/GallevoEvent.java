/*
 * Parcels one detected event: type, start and end times, start location. Fields are read in the
 * order they are written; the type travels as its enum name, and valueOf throws
 * IllegalArgumentException on a name it does not know.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Something detected on a drive, from its start to its end time (ms since the epoch), where it
 * started.
 */
public class GallevoEvent implements Parcelable {
    public static final Parcelable.Creator<GallevoEvent> CREATOR = new Parcelable.Creator<GallevoEvent>() {
        @Override
        public GallevoEvent createFromParcel(Parcel in) {
            GallevoEvent event = new GallevoEvent();
            event.eventType = GallevoEventType.valueOf(in.readString());
            event.startTimeMillis = in.readLong();
            event.endTimeMillis = in.readLong();
            event.startLocation = in.readParcelable(LocationPointWithTimestamp.class.getClassLoader());
            return event;
        }

        @Override
        public GallevoEvent[] newArray(int size) {
            return new GallevoEvent[size];
        }
    };

    public GallevoEventType eventType;
    public long startTimeMillis;
    public long endTimeMillis;
    public LocationPointWithTimestamp startLocation;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // eventType must be set before writing, since name() is called on it; startLocation may be
        // null and comes back null.
        dest.writeString(eventType.name());
        dest.writeLong(startTimeMillis);
        dest.writeLong(endTimeMillis);
        dest.writeParcelable(startLocation, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
