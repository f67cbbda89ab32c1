/*
 * Parcels a single int score. equals compares only the score, and hashCode is the score itself, so
 * two instances scoring 85 are equal and both hash to 85; two unknown scores of -1 are equal too.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The SDK's score of a drive, -1 while it is not known.
 */
public class DriveScore implements Parcelable {
    public static final Parcelable.Creator<DriveScore> CREATOR = new Parcelable.Creator<DriveScore>() {
        @Override
        public DriveScore createFromParcel(Parcel in) {
            DriveScore score = new DriveScore();
            // Overwrites the -1 default with whatever was written, including -1 for a score that
            // is still unknown.
            score.gallevoScore = in.readInt();
            return score;
        }

        @Override
        public DriveScore[] newArray(int size) {
            return new DriveScore[size];
        }
    };

    public int gallevoScore = -1;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gallevoScore);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveScore && ((DriveScore) o).gallevoScore == gallevoScore;
    }

    @Override
    public int hashCode() {
        return gallevoScore;
    }

    @Override
    public String toString() {
        return "DriveScore{gallevoScore=" + gallevoScore + "}";
    }
}
