/*
 * Parcelable creator for MessageSettings: it rebuilds each one through its Parcel constructor and
 * makes typed arrays of the requested size.
 */
package com.miritec.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads MessageSettings from parcels.
 */
public class MessageSettingsCreator implements Parcelable.Creator<MessageSettings> {

    @Override
    public MessageSettings createFromParcel(Parcel in) {
        return new MessageSettings(in);
    }

    @Override
    public MessageSettings[] newArray(int size) {
        return new MessageSettings[size];
    }
}
