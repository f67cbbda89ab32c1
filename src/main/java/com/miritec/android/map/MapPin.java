/*
 * Adds to MapLocation what a map pin needs: an id from each subclass, coordinates as integer
 * millionths of a degree, and an address split from one line into two. setAddressLines fills the
 * inherited address fields, and the line getters read them back as "" rather than null.
 */
package com.miritec.android.map;

import android.location.Location;
import android.os.Parcel;
import android.text.TextUtils;

import com.miritec.android.map.models.MapLocation;

/**
 * Something shown as a pin on the map (a public office, an offender, a crime): its position and
 * its address on two lines. Each kind names its own id.
 */
public abstract class MapPin extends MapLocation {

    protected MapPin(Location location) {
        super(location);
    }

    protected MapPin(Parcel parcel) {
        super(parcel);
    }

    public abstract String getId();

    public int getLatitudeE6() {
        // The cast truncates toward zero: 12.3456789 gives 12345678.
        return (int) (latitude * 1E6);
    }

    public int getLongitudeE6() {
        return (int) (longitude * 1E6);
    }

    /** Takes a one-line address: the street before the first comma, the rest on line two. */
    protected void setAddressLines(String address) {
        // Example: "12 Main St, Springfield, IL" gives "12 Main St" and "Springfield, IL". With no
        // comma, the whole text goes to line one untrimmed and line two is "". A null address
        // leaves line one null.
        int comma = address == null ? -1 : address.indexOf(',');
        address1 = comma < 0 ? address : address.substring(0, comma).trim();
        address2 = comma < 0 ? "" : address.substring(comma + 1).trim();
    }

    public String getAddressLine1() {
        return TextUtils.isEmpty(address1) ? "" : address1;
    }

    public String getAddressLine2() {
        return TextUtils.isEmpty(address2) ? "" : address2;
    }
}
