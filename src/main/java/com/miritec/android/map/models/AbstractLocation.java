/*
 * Base for parcelable values tied to a device Location. It writes the Location first, and
 * subclasses write their fields after calling super and read them back in the same order.
 */
package com.miritec.android.map.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Something that happened at a device location (a message, a member's position); the location
 * may be null.
 */
public abstract class AbstractLocation implements Parcelable {
    public Location location;

    public AbstractLocation() {
    }

    public AbstractLocation(Location location) {
        this.location = location;
    }

    public AbstractLocation(Parcel in) {
        // Uses Location's class loader to rebuild it; a null written by writeToParcel reads back
        // as null.
        this.location = in.readParcelable(Location.class.getClassLoader());
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(location, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "loc=" + location;
    }
}
