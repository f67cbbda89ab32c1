/*
 * The drive-detection model shared by the SDK adapter, the report converter and the crash
 * handling. SdkInterface is what the app calls on the SDK, and SdkListener is what the converted
 * reports are delivered to. Trips are split into a start and an end with totals, plus a list of
 * Events whose toJson gives the platform's form, with times converted from milliseconds to
 * seconds.
 */
package com.miritec.android.driver_behavior;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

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
        /**
         * Reordering these changes which mode an index the API sends stands for.
         */
        DRIVER,
        PASSENGER
    }

    /** What happened on a trip. */
    public enum EventType {
        /**
         * toJson writes name(), so renaming a constant changes the eventType string in the JSON.
         */
        TRIP_START,
        TRIP_END,
        SPEEDING,
        RAPID_ACCELERATION,
        HARD_BRAKING,
        DISTRACTED,
        CRASH
    }

    /** What kind of trip the SDK recognised; only valid trips are reported to the platform. */
    public enum TripType {
        DRIVE,
        NON_DRIVING,
        /**
         * Any SDK drive type other than drive or non-driving is reported as INVALID.
         */
        INVALID
    }

    /** The drive-detection SDK as the app drives it. */
    public interface SdkInterface {
        /**
         * The SDK adapter's start sets the SDK up only when it is not already set up.
         */
        void start();

        void stop();

        /** Whether detection is running. */
        boolean isRunning();

        /**
         * The interface allows an IOException, though the SDK adapter's version never throws one.
         */
        boolean isDeviceSupported() throws IOException;

        void handleStateEvent(Bundle bundle);

        /** Tells the SDK whether the crash of the trip happened, with the user's words. */
        void sendCrashFeedback(boolean isCrash, String tripId, String feedback) throws IOException;

        void setUserMode(String tripId, UserMode userMode);

        /**
         * True turns automatic detection off; false turns it back on.
         */
        void setLowBattery(boolean lowBattery);

        void uploadDebugLogs();
    }

    /** What the SDK reports to the app. */
    public interface SdkListener {
        /**
         * Called from the SDK report converter with the drive id and start time.
         */
        void onTripStart(Context context, TripStart tripStart);

        void onCrash(Context context, CrashEvent event);

        /**
         * allEvents begins with TRIP_START and ends with TRIP_END, whose data holds the summary
         * and route.
         */
        void onTripAnalyzed(Context context, TripEnd tripEnd, List<Event> allEvents);

        void onTripEnd(Context context, TripEnd tripEnd);

        void onLog(Context context, String msg);

        /**
         * Checked only when start sets the SDK up; after that the mode follows setLowBattery.
         */
        boolean shouldDisableForLowBattery(Context context);

        void onSdkStateEvent(Context context, Bundle bundle);
    }

    /** The start of a trip; times are milliseconds since the epoch. */
    public static class TripStart {
        public String tripId;
        public long startTime;

        @Override
        public String toString() {
            return "TripStart{tripId=" + tripId + ", startTime=" + startTime + "}";
        }
    }

    /** The end of a trip: distance in meters, speeds in meters per second. */
    public static class TripEnd {
        public String tripId;
        public TripType tripType;
        public long startTime;
        public long endTime;
        public double distance;
        public double topSpeed;
        public double averageSpeed;
        /** The JSON of the trip's TRIP_END event, once the trip was analyzed. */
        public JSONObject endEvent;

        public void setEndEvent(JSONObject endEvent) {
            this.endEvent = endEvent;
        }

        @Override
        public String toString() {
            return "TripEnd{tripId=" + tripId + ", tripType=" + tripType + ", distance=" + distance + ", topSpeed=" + topSpeed
                    + ", averageSpeed=" + averageSpeed + ", endEvent=" + endEvent + "}";
        }
    }

    /**
     * Something that happened on a trip, at a time (ms since the epoch) and place. Its JSON is what
     * the platform stores: eventType, eventTime (s), location, plus the extra fields in data.
     */
    public static class Event {
        public String tripId;
        public EventType type;
        public long timestamp;
        public double latitude;
        public double longitude;
        /** More fields of the event's JSON, or null. */
        public JSONObject data;

        public JSONObject toJson() throws JSONException {
            // data is copied through its string form, so the puts below never change data itself.
            // A key in data named tripId, eventType, eventTime or location is overwritten.
            JSONObject json = data != null ? new JSONObject(data.toString()) : new JSONObject();
            json.put("tripId", tripId);
            // A null type throws a NullPointerException here.
            json.put("eventType", type.name());
            // Integer division truncates to seconds: a timestamp of 1,700,000,123,456 gives
            // 1,700,000,123. The location's timestamp gets the same value.
            json.put("eventTime", timestamp / 1000);
            json.put("location", new JSONObject().put("latitude", latitude).put("longitude", longitude)
                    .put("timestamp", timestamp / 1000));
            return json;
        }

        @Override
        public String toString() {
            return type + "{tripId=" + tripId + ", timestamp=" + timestamp + "}";
        }
    }

    /** An event that lasted from its timestamp to endTimestamp (speeding, phone use). */
    public static class DurationEvent extends Event {
        public long endTimestamp;

        /** The length in milliseconds. */
        public long getDuration() {
            // Milliseconds; this is negative if endTimestamp is earlier than the start.
            return endTimestamp - timestamp;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // Each value is truncated on its own, so the numbers can disagree. A start of 10,900
            // ms and an end of 12,000 ms give eventTime 10, endTime 12 and duration 1.
            return super.toJson().put("endTime", endTimestamp / 1000).put("duration", getDuration() / 1000);
        }
    }

    /** A detected crash; confidence 1 is a certain one. */
    public static class CrashEvent extends Event {
        /**
         * Set to 1 for a high-confidence accident and 0.5 otherwise by the report converter. The
         * plain CRASH events of an analyzed trip are not CrashEvents and carry no confidence.
         */
        public double confidence;

        @Override
        public JSONObject toJson() throws JSONException {
            return super.toJson().put("confidence", confidence);
        }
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

        /**
         * Reads in the order writeToParcel writes: latitude, longitude, then timestamp. Both
         * methods must change together.
         */
        protected Waypoint(Parcel in) {
            latitude = in.readDouble();
            longitude = in.readDouble();
            timestamp = in.readLong();
        }

        public LatLng toLatLng() {
            // The timestamp is dropped; only the position goes to the map type.
            return new LatLng(latitude, longitude);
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
