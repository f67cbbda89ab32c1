/*
 * Immutable value describing the week selector: the label shown, and whether the back and forward
 * controls are enabled. It is written to a Parcel as the label followed by one byte per flag, 1
 * for true and 0 for false, and the Parcel constructor reads the fields back in that same order.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.os.Parcel;
import android.os.Parcelable;

class DriveReportWeekSelectorInfo implements Parcelable {
    private final String label;
    private final boolean backEnabled;
    private final boolean forwardEnabled;

    public String getLabel() {
        return label;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    public boolean isForwardEnabled() {
        return forwardEnabled;
    }

    /**
     * Package-private, so only classes in this package can build a selector state directly.
     */
    DriveReportWeekSelectorInfo(String label, boolean backEnabled, boolean forwardEnabled) {
        this.label = label;
        this.backEnabled = backEnabled;
        this.forwardEnabled = forwardEnabled;
    }

    protected DriveReportWeekSelectorInfo(Parcel in) {
        label = in.readString();
        // Any non-zero byte reads as true, not just the 1 that writeToParcel writes.
        backEnabled = in.readByte() != 0x00;
        forwardEnabled = in.readByte() != 0x00;
    }

    public static final Creator<DriveReportWeekSelectorInfo> CREATOR = new Creator<DriveReportWeekSelectorInfo>() {
        @Override
        public DriveReportWeekSelectorInfo createFromParcel(Parcel in) {
            return new DriveReportWeekSelectorInfo(in);
        }

        @Override
        public DriveReportWeekSelectorInfo[] newArray(int size) {
            return new DriveReportWeekSelectorInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: label, then backEnabled, then
        // forwardEnabled.
        dest.writeString(label);
        dest.writeByte((byte) (backEnabled ? 0x01 : 0x00));
        dest.writeByte((byte) (forwardEnabled ? 0x01 : 0x00));
    }
}
