/*
 * Parcelable creator for GeofencePlace that goes through its Parcel constructor; it is
 * package-private, so only this package uses it.
 */
package com.miritec.android.data.geofence;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads a place back from the parcel that GeofencePlace.writeToParcel wrote. */
class GeofencePlaceCreator implements Parcelable.Creator<GeofencePlace> {
    @Override
    public GeofencePlace createFromParcel(Parcel in) {
        return new GeofencePlace(in);
    }

    @Override
    public GeofencePlace[] newArray(int size) {
        return new GeofencePlace[size];
    }
}
