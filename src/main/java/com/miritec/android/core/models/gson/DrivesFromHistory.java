/*
 * Holds a drive answer from the API, either one Drive or a list of them, and lets each Drive and
 * its Events travel between Android components as Parcels. Times are kept in seconds as received
 * and turned into milliseconds only by the getters. Parcel reading and writing visit the fields in
 * the same fixed order, and enums are carried by ordinal, so both sides must agree on the enum's
 * order.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.driver_behavior.DriverBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * The API's record of one drive: its times (s), distance (m), speeds, who drove, the route and
 * what happened on the way.
 */
public class DrivesFromHistory {
    public Drive drive;
    /** The drives of a list answer (trips of a range), newest first. */
    public List<Drive> drives = new ArrayList<>();

    public static class Drive implements Parcelable {

        /**
         * Android finds this field by name when unparcelling; it rebuilds a Drive through the
         * protected Parcel constructor.
         */
        public static final Parcelable.Creator<Drive> CREATOR = new Parcelable.Creator<Drive>() {
            @Override
            public Drive createFromParcel(Parcel in) {
                return new Drive(in);
            }

            @Override
            public Drive[] newArray(int size) {
                return new Drive[size];
            }
        };

        public String tripId;
        public long startTime;
        public long endTime;
        public double distance;
        public double topSpeed;
        public int userTag;
        public List<DriverBehavior.Waypoint> waypoints = new ArrayList<>();
        public List<Event> events = new ArrayList<>();

        /**
         * Reads in exactly the order writeToParcel writes, so a new field must be added at the
         * same position in both.
         */
        protected Drive(Parcel in) {
            tripId = in.readString();
            startTime = in.readLong();
            endTime = in.readLong();
            distance = in.readDouble();
            topSpeed = in.readDouble();
            userTag = in.readInt();
            // readTypedList fills the lists made by the field initialisers, which have already run
            // before this body.
            in.readTypedList(waypoints, DriverBehavior.Waypoint.CREATOR);
            in.readTypedList(events, Event.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(tripId);
            out.writeLong(startTime);
            out.writeLong(endTime);
            out.writeDouble(distance);
            out.writeDouble(topSpeed);
            out.writeInt(userTag);
            out.writeTypedList(waypoints);
            out.writeTypedList(events);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /** In milliseconds, as the app's other times. */
        public long getStartTime() {
            // Seconds to milliseconds; for example, 1500000000 becomes 1500000000000.
            return startTime * 1000L;
        }

        public long getEndTime() {
            return endTime * 1000L;
        }

        /** Who the user was on this drive; an unknown tag counts as the driver. */
        public DriverBehavior.UserMode getUserTag() {
            DriverBehavior.UserMode[] modes = DriverBehavior.UserMode.values();
            // Tags outside the mode array, such as -1 or one past the last mode, fall back to
            // DRIVER instead of throwing.
            return userTag >= 0 && userTag < modes.length ? modes[userTag] : DriverBehavior.UserMode.DRIVER;
        }

        /** Something that happened on the drive, where and when (s). */
        public static class Event implements Parcelable {

            public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
                @Override
                public Event createFromParcel(Parcel in) {
                    return new Event(in);
                }

                @Override
                public Event[] newArray(int size) {
                    return new Event[size];
                }
            };

            public DriverBehavior.EventType eventType;
            public long eventTime;
            public DriverBehavior.Waypoint location;

            protected Event(Parcel in) {
                int type = in.readInt();
                // -1 marks a missing type, and any other value is an ordinal, so reordering
                // EventType changes how stored parcels decode.
                eventType = type < 0 ? null : DriverBehavior.EventType.values()[type];
                eventTime = in.readLong();
                // The Waypoint class loader lets the parcel find that class, and a null location
                // written by writeParcelable comes back as null.
                location = in.readParcelable(DriverBehavior.Waypoint.class.getClassLoader());
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                // Mirrors the reader's use of -1 for a null type.
                out.writeInt(eventType == null ? -1 : eventType.ordinal());
                out.writeLong(eventTime);
                out.writeParcelable(location, flags);
            }

            @Override
            public int describeContents() {
                return 0;
            }
        }
    }
}
