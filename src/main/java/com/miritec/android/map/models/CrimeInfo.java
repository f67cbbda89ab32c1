/*
 * An empty parcelable: it has no fields, writes no bytes and reads none.
 */
package com.miritec.android.map.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The details a crime pin carries beside its type; it travels inside the crime's parcel.
 */
public class CrimeInfo implements Parcelable {

    public CrimeInfo() {
    }

    /**
     * Any field added must be written in writeToParcel and read here in the same order, or every
     * later value in the enclosing parcel is read from the wrong place.
     */
    protected CrimeInfo(Parcel in) {
    }

    public static final Creator<CrimeInfo> CREATOR = new Creator<CrimeInfo>() {
        @Override
        public CrimeInfo createFromParcel(Parcel source) {
            return new CrimeInfo(source);
        }

        @Override
        public CrimeInfo[] newArray(int size) {
            return new CrimeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
