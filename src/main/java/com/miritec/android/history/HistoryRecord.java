/*
 * Holds one history entry as public fields, built from the API's JSON by fromJson or rebuilt from
 * a Parcel, and orders entries by start time. fromJson normalizes the raw values: seconds become
 * milliseconds, empty or "null" strings become null, and only "1" counts as in transit. The static
 * getTotalDistance methods sum straight-line distances over a list in its given order. The Parcel
 * constructor and writeToParcel must read and write the same fields in the same order.
 */
package com.miritec.android.history;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.util.List;

/**
 * One entry of a member's location history: where they were (a place name or an address) from
 * when to when (ms), and the trip it belongs to, if any.
 */
public class HistoryRecord implements Parcelable, Comparable<HistoryRecord> {
    public String name;
    public String address1;
    public double latitude;
    public double longitude;
    public long startTimestamp;
    public long endTimestamp;
    public boolean inTransit;
    public String tripId;

    public HistoryRecord() {
    }

    /** An entry of the history API: times in seconds, every value as text. */
    public static HistoryRecord fromJson(JSONObject json) {
        HistoryRecord record = new HistoryRecord();
        // optString with a null fallback gives null for a missing key. emptyToNull also turns ""
        // and the text "null" into null.
        record.name = emptyToNull(json.optString("name", null));
        record.address1 = emptyToNull(json.optString("address1", null));
        // Missing coordinates default to 0, which makes isInactive true.
        record.latitude = json.optDouble("latitude", 0);
        record.longitude = json.optDouble("longitude", 0);
        // Converts seconds to milliseconds, so 1500 becomes 1500000. A missing time becomes 0.
        record.startTimestamp = json.optLong("startTimestamp", 0) * 1000L;
        record.endTimestamp = json.optLong("endTimestamp", 0) * 1000L;
        // Only the text "1" means in transit. "0", a missing key or any other text gives false.
        record.inTransit = "1".equals(json.optString("inTransit"));
        record.tripId = emptyToNull(json.optString("tripId", null));
        return record;
    }

    private static String emptyToNull(String text) {
        return TextUtils.isEmpty(text) || "null".equals(text) ? null : text;
    }

    /** A stretch of time without a known position (the phone was off or out of reach). */
    public boolean isInactive() {
        // True only for exactly 0 on both axes, which is also what fromJson gives for missing
        // coordinates.
        return latitude == 0 && longitude == 0;
    }

    /** Ordered by when they began. */
    @Override
    public int compareTo(HistoryRecord other) {
        // Long.compare avoids the overflow that subtracting two long times could cause.
        return Long.compare(startTimestamp, other.startTimestamp);
    }

    public LatLng getPoint() {
        return new LatLng(latitude, longitude);
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public String getTripId() {
        return tripId;
    }

    /** The street address, or "" when none is known. */
    public String getShortAddressNoUnknown() {
        return address1 != null ? address1 : "";
    }

    /** The length in meters of the path through the records, in their order. */
    public static double getTotalDistance(List<HistoryRecord> records) {
        double total = 0;
        float[] result = new float[1];
        // Starts at 1 so that each step pairs a record with the one before it. Three records A, B
        // and C give AB plus BC, and fewer than two records give 0.
        for (int i = 1; i < records.size(); i++) {
            HistoryRecord a = records.get(i - 1);
            HistoryRecord b = records.get(i);
            // distanceBetween writes the distance in meters into result[0], and the one array is
            // reused for every pair.
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
            total += result[0];
        }
        return total;
    }

    /** The path through the records plus the distance of a drive among them. */
    public static double getTotalDistance(List<HistoryRecord> records, double driveDistance) {
        // driveDistance is added as given to the straight-line sum.
        return getTotalDistance(records) + driveDistance;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so the two must change together.
     */
    protected HistoryRecord(Parcel in) {
        name = in.readString();
        address1 = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        startTimestamp = in.readLong();
        endTimestamp = in.readLong();
        inTransit = in.readByte() != 0;
        tripId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(address1);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeLong(startTimestamp);
        out.writeLong(endTimestamp);
        // The boolean is written as one byte, 1 or 0, and any nonzero byte reads back as true.
        out.writeByte((byte) (inTransit ? 1 : 0));
        out.writeString(tripId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild records, and arrays of them, from a Parcel.
     */
    public static final Creator<HistoryRecord> CREATOR = new Creator<HistoryRecord>() {
        @Override
        public HistoryRecord createFromParcel(Parcel in) {
            return new HistoryRecord(in);
        }

        @Override
        public HistoryRecord[] newArray(int size) {
            return new HistoryRecord[size];
        }
    };
}
