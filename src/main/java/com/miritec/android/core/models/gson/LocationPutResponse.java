/*
 * Carries the places list returned after a location upload and lets it pass between Android
 * components as a Parcel. Each nested Place keeps its coordinates and radius as the text received,
 * so equality compares strings: "1.0" and "1" count as different. The outer Parcel holds just the
 * typed list, which is written and read with Place.CREATOR.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The API's answer to a sent location: the places near it, to watch as geofences.
 */
public class LocationPutResponse implements Parcelable {

    public static final Parcelable.Creator<LocationPutResponse> CREATOR = new Parcelable.Creator<LocationPutResponse>() {
        @Override
        public LocationPutResponse createFromParcel(Parcel in) {
            return new LocationPutResponse(in);
        }

        @Override
        public LocationPutResponse[] newArray(int size) {
            return new LocationPutResponse[size];
        }
    };

    /**
     * The nearby places to watch; the order is kept as received.
     */
    public List<Place> places;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public LocationPutResponse(List<Place> places) {
        this.places = places;
    }

    /**
     * The list is created first because readTypedList fills an existing list rather than returning
     * one.
     */
    protected LocationPutResponse(Parcel in) {
        places = new ArrayList<>();
        in.readTypedList(places, Place.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The only content written; the parcel constructor reads it back with Place.CREATOR.
        out.writeTypedList(places);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** A place to watch: coordinates and radius (m) as the API sends them, in text. */
    public static class Place implements Parcelable {

        public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
            @Override
            public Place createFromParcel(Parcel in) {
                return new Place(in);
            }

            @Override
            public Place[] newArray(int size) {
                return new Place[size];
            }
        };

        public String id;
        public String latitude;
        public String longitude;
        public String radius;

        /**
         * Field order matches writeToParcel: id, latitude, longitude, radius.
         */
        protected Place(Parcel in) {
            id = in.readString();
            latitude = in.readString();
            longitude = in.readString();
            radius = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(id);
            out.writeString(latitude);
            out.writeString(longitude);
            out.writeString(radius);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object other) {
            // This also rejects null, so equals(null) is false.
            if (!(other instanceof Place)) {
                return false;
            }
            Place that = (Place) other;
            // TextUtils.equals treats two nulls as equal, so places with missing parts can still
            // compare equal.
            return android.text.TextUtils.equals(id, that.id) && android.text.TextUtils.equals(latitude, that.latitude)
                    && android.text.TextUtils.equals(longitude, that.longitude) && android.text.TextUtils.equals(radius, that.radius);
        }

        @Override
        public int hashCode() {
            // Hashing on id alone stays consistent with equals, which also requires equal ids;
            // places that differ only in coordinates share a bucket.
            return id == null ? 0 : id.hashCode();
        }

        @Override
        public String toString() {
            // Debug form such as id@lat,lng r=radius, where missing parts print as "null".
            return id + "@" + latitude + "," + longitude + " r=" + radius;
        }
    }
}
