/*
 * Holds one drive's identifiers, time span, distance and speed figures, waypoints, events and
 * score, and moves them through an Android Parcel. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order: drive id, start and end times, drive
 * type name, user mode name, the three doubles, tracking and session ids, waypoints, events, then
 * score. A new field therefore has to go in at the same position in both. CREATOR rebuilds
 * instances through the package-private constructor. equals and hashCode cover the same fields,
 * and userMode takes part in neither.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DriveInfo implements Parcelable {
    /**
     * Android uses CREATOR to rebuild a DriveInfo, or an array of them, from a Parcel;
     * createFromParcel goes through the byte-argument constructor, which only forwards to the
     * private Parcel reader.
     */
    public static final Parcelable.Creator<DriveInfo> CREATOR = new Parcelable.Creator<DriveInfo>() {
        @Override
        public final DriveInfo createFromParcel(Parcel source) {
            return new DriveInfo(source, (byte) 0);
        }

        @Override
        public final DriveInfo[] newArray(int size) {
            return new DriveInfo[size];
        }
    };
    /**
     * Speeds start at -1.0 and distance at 0.0 until set; the lists and score start as empty
     * objects rather than null, and equals, hashCode and toString dereference them without null
     * checks.
     */
    public double averageSpeed = -1.0d;
    public double distanceMeters = 0.0d;
    public String driveId;
    public GallevoDriveType driveType;
    public ArrayList<GallevoEvent> events = new ArrayList<>();
    public long endTimeMillis;
    public double maxSpeed = -1.0d;
    public DriveScore score = new DriveScore();
    public String sessionId;
    public long startTimeMillis;
    public String trackingId;
    public GallevoUserMode userMode;
    public ArrayList<LocationPointWithTimestamp> waypoints = new ArrayList<>();

    DriveInfo(Parcel parcel, byte unused) {
        this(parcel);
    }

    public DriveInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Enums travel as their name() strings and come back through valueOf; a null user mode string
     * stays null, while the drive type string goes straight to valueOf. readTypedList appends into
     * the lists created by the field initialisers, and the score is read with DriveScore's class
     * loader.
     */
    private DriveInfo(Parcel in) {
        this.driveId = in.readString();
        this.startTimeMillis = in.readLong();
        this.endTimeMillis = in.readLong();
        this.driveType = GallevoDriveType.valueOf(in.readString());
        String userModeString = in.readString();
        this.userMode = userModeString == null ? null : GallevoUserMode.valueOf(userModeString);
        this.distanceMeters = in.readDouble();
        this.averageSpeed = in.readDouble();
        this.maxSpeed = in.readDouble();
        this.trackingId = in.readString();
        this.sessionId = in.readString();
        in.readTypedList(this.waypoints, LocationPointWithTimestamp.CREATOR);
        in.readTypedList(this.events, GallevoEvent.CREATOR);
        this.score = (DriveScore) in.readParcelable(DriveScore.class.getClassLoader());
    }

    /**
     * Writes in exactly the order the Parcel constructor reads; flags are passed on only to the
     * nested score.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.driveId);
        dest.writeLong(this.startTimeMillis);
        dest.writeLong(this.endTimeMillis);
        dest.writeString(this.driveType.name());
        dest.writeString(this.userMode == null ? null : this.userMode.name());
        dest.writeDouble(this.distanceMeters);
        dest.writeDouble(this.averageSpeed);
        dest.writeDouble(this.maxSpeed);
        dest.writeString(this.trackingId);
        dest.writeString(this.sessionId);
        dest.writeTypedList(this.waypoints);
        dest.writeTypedList(this.events);
        dest.writeParcelable(this.score, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DriveInfo driveInfo = (DriveInfo) o;
        // Doubles are compared with Double.compare, so two NaN values count as equal and 0.0 and
        // -0.0 do not, matching the doubleToLongBits values that hashCode mixes in.
        if (this.startTimeMillis != driveInfo.startTimeMillis || this.endTimeMillis != driveInfo.endTimeMillis || Double.compare(driveInfo.distanceMeters, this.distanceMeters) != 0 || Double.compare(driveInfo.averageSpeed, this.averageSpeed) != 0 || Double.compare(driveInfo.maxSpeed, this.maxSpeed) != 0 || this.driveType != driveInfo.driveType || !this.driveId.equals(driveInfo.driveId) || !this.waypoints.equals(driveInfo.waypoints)) {
            return false;
        }
        if (this.trackingId != null) {
            if (!this.trackingId.equals(driveInfo.trackingId)) {
                return false;
            }
        } else if (driveInfo.trackingId != null) {
            return false;
        }
        if (this.sessionId != null) {
            if (!this.sessionId.equals(driveInfo.sessionId)) {
                return false;
            }
        } else if (driveInfo.sessionId != null) {
            return false;
        }
        if (!this.events.equals(driveInfo.events)) {
            return false;
        }
        return this.score.equals(driveInfo.score);
    }

    @Override
    public int hashCode() {
        int sessionIdHash;
        // Each field's hash is folded in with the multiply-by-31 step; a long or a double's bit
        // pattern becomes an int by XOR of its high and low 32 bits, e.g. 0x0000000100000002 gives
        // 1 ^ 2 = 3.
        int result = (((this.driveId.hashCode() * 31) + ((int) (this.startTimeMillis ^ (this.startTimeMillis >>> 32)))) * 31) + ((int) (this.endTimeMillis ^ (this.endTimeMillis >>> 32)));
        long temp = Double.doubleToLongBits(this.distanceMeters);
        int result2 = (result * 31) + ((int) (temp ^ (temp >>> 32)));
        long temp2 = Double.doubleToLongBits(this.averageSpeed);
        int result3 = (result2 * 31) + ((int) (temp2 ^ (temp2 >>> 32)));
        long temp3 = Double.doubleToLongBits(this.maxSpeed);
        int hashCode = (((((((result3 * 31) + ((int) (temp3 ^ (temp3 >>> 32)))) * 31) + this.driveType.hashCode()) * 31) + this.waypoints.hashCode()) * 31) + (this.trackingId != null ? this.trackingId.hashCode() : 0);
        if (this.sessionId != null) {
            sessionIdHash = this.sessionId.hashCode();
        } else {
            sessionIdHash = 0;
        }
        return (((((hashCode * 31) + sessionIdHash) * 31) + this.events.hashCode()) * 31) + this.score.hashCode();
    }

    @Override
    public String toString() {
        // Waypoints and events are printed as counts, not contents.
        return "DriveInfo{driveId='" + this.driveId + '\'' + ", startTimeMillis=" + this.startTimeMillis + ", endTimeMillis=" + this.endTimeMillis + ", driveType=" + this.driveType + ", userMode=" + this.userMode + ", distanceMeters=" + this.distanceMeters + ", averageSpeed=" + this.averageSpeed + ", maxSpeed=" + this.maxSpeed + ", waypoints=" + this.waypoints.size() + ", trackingId='" + this.trackingId + '\'' + ", sessionId='" + this.sessionId + '\'' + ", events=" + this.events.size() + ", score=" + this.score + '}';
    }
}
