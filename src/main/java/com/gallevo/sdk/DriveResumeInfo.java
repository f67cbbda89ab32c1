/*
 * Parcels a resumed drive's id, start time and resume time. createFromParcel passes the reads
 * straight into the constructor; Java evaluates arguments left to right, so the reads happen in
 * the order writeToParcel wrote them.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A drive whose recording goes on after a gap (the SDK was stopped during it).
 */
public class DriveResumeInfo implements Parcelable {
    public static final Parcelable.Creator<DriveResumeInfo> CREATOR = new Parcelable.Creator<DriveResumeInfo>() {
        @Override
        public DriveResumeInfo createFromParcel(Parcel in) {
            // The two longs are told apart only by position: swapping the constructor's parameters
            // or the write order would silently exchange the start and resume times.
            return new DriveResumeInfo(in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public DriveResumeInfo[] newArray(int size) {
            return new DriveResumeInfo[size];
        }
    };

    public String driveId;
    public long startTimeMillis;
    public long resumeTimeMillis;

    public DriveResumeInfo(String driveId, long startTimeMillis, long resumeTimeMillis) {
        this.driveId = driveId;
        this.startTimeMillis = startTimeMillis;
        this.resumeTimeMillis = resumeTimeMillis;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        dest.writeLong(startTimeMillis);
        dest.writeLong(resumeTimeMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
