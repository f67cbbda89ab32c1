/*
 * Holds a member's position in plain fields, with times in seconds, beside the optional device
 * Location inherited from AbstractLocation. It can be built from a Location, copied, or read from
 * a parcel in the exact order writeToParcel writes, after the base class's Location. The address
 * getters fall back from the place name to the address lines, then to null. requestAddress fills
 * no field itself and only hands a looked-up street line to a listener.
 */
package com.miritec.android.map.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

/**
 * A member's last known position as the API reports it: coordinates, accuracy (m), time (s),
 * the place or address there, and the phone's battery and wifi state.
 */
public class MapLocation extends AbstractLocation {

    /**
     * Rebuilds through the parcel constructor, so the read order there must match writeToParcel.
     */
    public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() {
        @Override
        public MapLocation createFromParcel(Parcel in) {
            return new MapLocation(in);
        }

        @Override
        public MapLocation[] newArray(int size) {
            return new MapLocation[size];
        }
    };

    public double latitude;
    public double longitude;
    public float accuracy;
    /** Seconds since the epoch. */
    public long timestamp;
    public String placeName;
    /** Seconds since the epoch when the member arrived at the place. */
    public long placeSince;
    public String address1;
    public String address2;
    public String shortAddress;
    /** Battery in percent; negative when unknown. */
    public float battery = -1f;
    public boolean charging;
    /**
     * Stays true unless something sets it, including for a position built from a device Location.
     */
    public boolean wifiState = true;
    public boolean inTransit;

    public MapLocation() {
    }

    public MapLocation(Location location) {
        super(location);
        // A null location leaves the coordinates and time at 0, which isValid reports as not
        // valid.
        if (location != null) {
            updateFrom(location);
        }
    }

    public MapLocation(MapLocation source) {
        // The Location object itself is shared, not copied; the other fields are primitives or
        // strings.
        super(source.location);
        latitude = source.latitude;
        longitude = source.longitude;
        accuracy = source.accuracy;
        timestamp = source.timestamp;
        placeName = source.placeName;
        placeSince = source.placeSince;
        address1 = source.address1;
        address2 = source.address2;
        shortAddress = source.shortAddress;
        battery = source.battery;
        charging = source.charging;
        wifiState = source.wifiState;
        inTransit = source.inTransit;
    }

    public MapLocation(Parcel in) {
        super(in);
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();
        timestamp = in.readLong();
        placeName = in.readString();
        placeSince = in.readLong();
        address1 = in.readString();
        address2 = in.readString();
        shortAddress = in.readString();
        battery = in.readFloat();
        // Booleans travel as ints, 1 for true and 0 for false; any non-zero value reads back as
        // true.
        charging = in.readInt() != 0;
        wifiState = in.readInt() != 0;
        inTransit = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(accuracy);
        out.writeLong(timestamp);
        out.writeString(placeName);
        out.writeLong(placeSince);
        out.writeString(address1);
        out.writeString(address2);
        out.writeString(shortAddress);
        out.writeFloat(battery);
        out.writeInt(charging ? 1 : 0);
        out.writeInt(wifiState ? 1 : 0);
        out.writeInt(inTransit ? 1 : 0);
    }

    /** Takes the coordinates, accuracy and time of a device location. */
    public void updateFrom(Location location) {
        this.location = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        // Integer division drops the milliseconds: 12345 ms becomes 12 s.
        timestamp = location.getTime() / 1000L;
    }

    public Location toLocation() {
        // The result carries only position, accuracy and time. The time is back in ms but without
        // the dropped fraction, so 12 s gives 12000 ms.
        Location result = new Location("MapLocation");
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        result.setAccuracy(accuracy);
        result.setTime(timestamp * 1000L);
        return result;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    /** Seconds since the epoch of this position. */
    public long getLastUpdate() {
        return timestamp;
    }

    /** The time of this position in milliseconds. */
    public long getTimestamp() {
        return timestamp * 1000L;
    }

    /** Whether it has a position at all (0,0 is none). */
    public boolean hasCoordinates() {
        // A position exactly at 0,0 counts as none; unlike isValid, no time is needed here.
        return !(latitude == 0 && longitude == 0);
    }

    public void setTimestamp(long seconds) {
        this.timestamp = seconds;
    }

    /** A position of 0,0 or without a time is not a real one. */
    public boolean isValid() {
        return timestamp > 0 && !(latitude == 0 && longitude == 0);
    }

    public boolean hasValidBatteryLevel() {
        // The default of -1 fails this test, which keeps an unknown battery apart from 0 percent.
        return battery >= 0f && battery <= 100f;
    }

    public boolean isAddressSpecified() {
        return !TextUtils.isEmpty(address1) || !TextUtils.isEmpty(address2);
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getShortAddress() {
        // Falls back to address1 only; address2 is never used here.
        return !TextUtils.isEmpty(shortAddress) ? shortAddress : address1;
    }

    /** The place name, else the address lines joined, else null. */
    public String getAddress() {
        if (!TextUtils.isEmpty(placeName)) {
            return placeName;
        }
        // Example: with no place name, address1 "12 Main St" and address2 "Springfield" give "12
        // Main St, Springfield".
        return getAddress(", ");
    }

    /** The address lines joined with the separator; null when there are none. */
    public String getAddress(String separator) {
        if (TextUtils.isEmpty(address1)) {
            // Line two alone comes back without a separator.
            return TextUtils.isEmpty(address2) ? null : address2;
        }
        return TextUtils.isEmpty(address2) ? address1 : address1 + separator + address2;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MapLocation)) {
            return false;
        }
        MapLocation that = (MapLocation) other;
        // Compares every field except the inherited Location, and floating values must match
        // exactly.
        return latitude == that.latitude && longitude == that.longitude && accuracy == that.accuracy
                && timestamp == that.timestamp && placeSince == that.placeSince && battery == that.battery
                && charging == that.charging && wifiState == that.wifiState && inTransit == that.inTransit
                && TextUtils.equals(placeName, that.placeName) && TextUtils.equals(address1, that.address1)
                && TextUtils.equals(address2, that.address2) && TextUtils.equals(shortAddress, that.shortAddress);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal values always share a hash.
        int result = Double.valueOf(latitude).hashCode();
        result = 31 * result + Double.valueOf(longitude).hashCode();
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (placeName == null ? 0 : placeName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MapLocation[" + latitude + "," + longitude + " acc=" + accuracy + " t=" + timestamp
                + " place=" + placeName + " address=" + getAddress(", ") + "]";
    }

    /** Hears the street address found for a location. */
    public interface AddressUpdateListener {
        void onAddressUpdate(String address);
    }

    /**
     * Looks the street address of this position up off the main thread; the listener hears it on
     * the main thread, and nothing when none is found.
     */
    public void requestAddress(Context context, final AddressUpdateListener listener) {
        final Geocoder geocoder = new Geocoder(context.getApplicationContext());
        // The coordinates are read when the background work runs, not when the request is made.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    List<Address> found = geocoder.getFromLocation(latitude, longitude, 1);
                    // Only the first line of the first match is used.
                    return found == null || found.isEmpty() ? null : found.get(0).getAddressLine(0);
                } catch (IOException | IllegalArgumentException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String address) {
                if (!TextUtils.isEmpty(address) && listener != null) {
                    listener.onAddressUpdate(address);
                }
            }
        }.execute();
    }
}
