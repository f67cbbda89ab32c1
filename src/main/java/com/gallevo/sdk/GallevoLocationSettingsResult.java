/*
 * Immutable yes-or-no result that survives parcelling. The boolean travels as an int: written as 1
 * or 0, and read back as true for any non-zero value.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether the device's location settings let the SDK record drives.
 */
public class GallevoLocationSettingsResult implements Parcelable {
    public static final Parcelable.Creator<GallevoLocationSettingsResult> CREATOR = new Parcelable.Creator<GallevoLocationSettingsResult>() {
        @Override
        public GallevoLocationSettingsResult createFromParcel(Parcel in) {
            return new GallevoLocationSettingsResult(in.readInt() != 0);
        }

        @Override
        public GallevoLocationSettingsResult[] newArray(int size) {
            return new GallevoLocationSettingsResult[size];
        }
    };

    private final boolean success;

    public GallevoLocationSettingsResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
