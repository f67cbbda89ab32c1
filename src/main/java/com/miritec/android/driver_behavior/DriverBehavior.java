package com.miritec.android.driver_behavior;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The drive-detection model: who drove, what happened on a trip, and the points it went through.
 */
public final class DriverBehavior {

    private DriverBehavior() {
    }

    /** The user's drive-analysis setting, as stored and sent. */
    public enum AnalysisState {
        OFF,
        ON,
        SUPPORTED,
        UNSUPPORTED
    }

    /** Who the user was on a trip; the order is the index the API sends. */
    public enum UserMode {
        DRIVER,
        PASSENGER
    }

    /** What happened on a trip. */
    public enum EventType {
        TRIP_START,
        TRIP_END,
        SPEEDING,
        RAPID_ACCELERATION,
        HARD_BRAKING,
        DISTRACTED,
        CRASH
    }

    /** A point a trip went through. */
    public static class Waypoint implements Parcelable {

        public static final Parcelable.Creator<Waypoint> CREATOR = new Parcelable.Creator<Waypoint>() {
            @Override
            public Waypoint createFromParcel(Parcel in) {
                return new Waypoint(in);
            }

            @Override
            public Waypoint[] newArray(int size) {
                return new Waypoint[size];
            }
        };

        public double latitude;
        public double longitude;
        /** Seconds since the epoch. */
        public long timestamp;

        protected Waypoint(Parcel in) {
            latitude = in.readDouble();
            longitude = in.readDouble();
            timestamp = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeDouble(latitude);
            out.writeDouble(longitude);
            out.writeLong(timestamp);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
