/*
 * Parcelable creator for Startup: it rebuilds each one through its Parcel constructor and makes
 * arrays of the given size.
 */
package com.miritec.android.data.startup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads Startup settings from parcels.
 */
public class StartupCreator implements Parcelable.Creator<Startup> {

    @Override
    public Startup createFromParcel(Parcel in) {
        return new Startup(in);
    }

    @Override
    public Startup[] newArray(int size) {
        return new Startup[size];
    }
}
