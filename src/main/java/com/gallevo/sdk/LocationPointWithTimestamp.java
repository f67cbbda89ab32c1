/*
 * Parcels a point as two doubles and a long. createFromParcel feeds the reads into the constructor
 * in write order, relying on Java evaluating arguments left to right.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of a drive with its time (milliseconds since the epoch).
 */
public class LocationPointWithTimestamp implements Parcelable {
    public static final Parcelable.Creator<LocationPointWithTimestamp> CREATOR = new Parcelable.Creator<LocationPointWithTimestamp>() {
        @Override
        public LocationPointWithTimestamp createFromParcel(Parcel in) {
            // Latitude and longitude are both doubles and are told apart only by position;
            // swapping the order on either side would swap the coordinates without any error.
            return new LocationPointWithTimestamp(in.readDouble(), in.readDouble(), in.readLong());
        }

        @Override
        public LocationPointWithTimestamp[] newArray(int size) {
            return new LocationPointWithTimestamp[size];
        }
    };

    public double latitude;
    public double longitude;
    public long timestamp;

    public LocationPointWithTimestamp(double latitude, double longitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
