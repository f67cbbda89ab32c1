/*
 * Parcels a started drive's id, start time and session id; GallevoCore's startDrive sends one with
 * the drive-start broadcast. createFromParcel reads them in write order, relying on left-to-right
 * evaluation of the constructor's arguments.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A drive that has started; start time in milliseconds since the epoch.
 */
public class DriveStartInfo implements Parcelable {
    public static final Parcelable.Creator<DriveStartInfo> CREATOR = new Parcelable.Creator<DriveStartInfo>() {
        @Override
        public DriveStartInfo createFromParcel(Parcel in) {
            // driveId and sessionId are both strings, so swapping their order on either side would
            // exchange them without any error.
            return new DriveStartInfo(in.readString(), in.readLong(), in.readString());
        }

        @Override
        public DriveStartInfo[] newArray(int size) {
            return new DriveStartInfo[size];
        }
    };

    public String driveId;
    public long startTimeMillis;
    public String sessionId;

    public DriveStartInfo(String driveId, long startTimeMillis, String sessionId) {
        this.driveId = driveId;
        this.startTimeMillis = startTimeMillis;
        this.sessionId = sessionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        dest.writeLong(startTimeMillis);
        dest.writeString(sessionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Leaves sessionId out of the text.
        return "DriveStartInfo{driveId=" + driveId + ", startTimeMillis=" + startTimeMillis + "}";
    }
}
