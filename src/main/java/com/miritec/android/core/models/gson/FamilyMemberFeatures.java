/*
 * Immutable set of per-member feature flags plus one timestamp, read from JSON through the Gson
 * key names and passed between Android components as a Parcelable. Instances come from the nested
 * Builder, which starts from fixed defaults and can copy an existing instance through from before
 * setters override single values. defaultInstance returns one shared object built from the bare
 * defaults. The parcel constructor and writeToParcel must keep the same field order, since the
 * parcel carries no names, and equals and hashCode cover the same seven fields so equal objects
 * hash alike.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.miritec.android.shared.utils.HashUtils;

/**
 * Family member features.
 */
public final class FamilyMemberFeatures implements Parcelable {

    /**
     * Built once in the static block from an untouched Builder, so it holds device, smartphone,
     * shareLocation and mapDisplay as true, the other two flags as false and shareOffTimestamp as
     * -1.
     */
    private static final FamilyMemberFeatures DEFAULT_INSTANCE;

    @SerializedName("device")
    public final boolean device;

    @SerializedName("smartphone")
    public final boolean smartphone;

    @SerializedName("nonSmartphoneLocating")
    public final boolean nonSmartphoneLocating;

    @SerializedName("shareLocation")
    public final boolean shareLocation;

    @SerializedName("shareOffTimestamp")
    public final long shareOffTimestamp;

    @SerializedName("pendingInvite")
    public final boolean pendingInvite;

    @SerializedName("mapDisplay")
    public final boolean mapDisplay;

    /**
     * Returns the same object on every call; it is immutable, so callers can keep it without
     * copying.
     */
    public static FamilyMemberFeatures defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new Builder()
                .build();
    }

    /**
     * Copies the builder's current values, so later changes to the builder do not reach this
     * instance.
     */
    private FamilyMemberFeatures(Builder builder) {
        device = builder.device;
        smartphone = builder.smartphone;
        nonSmartphoneLocating = builder.nonSmartphoneLocating;
        shareLocation = builder.shareLocation;
        shareOffTimestamp = builder.shareOffTimestamp;
        pendingInvite = builder.pendingInvite;
        mapDisplay = builder.mapDisplay;
    }

    public static final Creator<FamilyMemberFeatures> CREATOR = new Parcelable.Creator<FamilyMemberFeatures>() {

        public FamilyMemberFeatures createFromParcel(Parcel source) {
            return new FamilyMemberFeatures(source);
        }

        public FamilyMemberFeatures[] newArray(int size) {
            return new FamilyMemberFeatures[size];
        }

    };

    /**
     * Reads in exactly the order writeToParcel writes: four booleans, the long, then two booleans.
     * Any int above zero counts as true, matching the 1/0 encoding on the write side.
     */
    private FamilyMemberFeatures(Parcel source) {
        device = source.readInt() > 0;
        smartphone = source.readInt() > 0;
        nonSmartphoneLocating = source.readInt() > 0;
        shareLocation = source.readInt() > 0;
        shareOffTimestamp = source.readLong();
        pendingInvite = source.readInt() > 0;
        mapDisplay = source.readInt() > 0;
    }

    /**
     * Each boolean goes out as an int 1 or 0 and shareOffTimestamp as a long; adding, removing or
     * reordering a line here needs the same change in the parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(device ? 1 : 0);
        dest.writeInt(smartphone ? 1 : 0);
        dest.writeInt(nonSmartphoneLocating ? 1 : 0);
        dest.writeInt(shareLocation ? 1 : 0);
        dest.writeLong(shareOffTimestamp);
        dest.writeInt(pendingInvite ? 1 : 0);
        dest.writeInt(mapDisplay ? 1 : 0);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof FamilyMemberFeatures)) {
            return false;
        }
        FamilyMemberFeatures other = (FamilyMemberFeatures) object;
        return device == other.device &&
                smartphone == other.smartphone &&
                nonSmartphoneLocating == other.nonSmartphoneLocating &&
                shareLocation == other.shareLocation &&
                shareOffTimestamp == other.shareOffTimestamp &&
                pendingInvite == other.pendingInvite &&
                mapDisplay == other.mapDisplay;
    }

    /**
     * Folds fields with a 31 multiplier seeded with 17, using 1 or 0 per flag. For the defaults
     * the first four flags give 17*31+1=528, 528*31+1=16369, 16369*31=507439 and
     * 507439*31+1=15730610 before the timestamp's hash is folded in.
     */
    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + (device ? 1 : 0);
        hashCode = 31 * hashCode + (smartphone ? 1 : 0);
        hashCode = 31 * hashCode + (nonSmartphoneLocating ? 1 : 0);
        hashCode = 31 * hashCode + (shareLocation ? 1 : 0);
        hashCode = 31 * hashCode + HashUtils.hashLong(shareOffTimestamp);
        hashCode = 31 * hashCode + (pendingInvite ? 1 : 0);
        hashCode = 31 * hashCode + (mapDisplay ? 1 : 0);
        return hashCode;
    }

    /**
     * Static so it accepts null, which yields an empty string; otherwise every pair is prefixed
     * with a space, so output starts like " device:true smartphone:true".
     */
    public static String toString(FamilyMemberFeatures self) {
        StringBuilder b = new StringBuilder();
        if (self != null) {
            b.append(" device:").append(self.device)
                    .append(" smartphone:").append(self.smartphone)
                    .append(" nonSmartphoneLocating:").append(self.nonSmartphoneLocating)
                    .append(" shareLocation:").append(self.shareLocation)
                    .append(" shareOffTimestamp:").append(self.shareOffTimestamp)
                    .append(" pendingInvite:").append(self.pendingInvite)
                    .append(" mapDisplay:").append(self.mapDisplay);
        }
        return b.toString();
    }

    /**
     * Each field mirrors one target field and starts at the value the default instance carries.
     */
    public static class Builder {

        private boolean device = true;

        private boolean smartphone = true;

        private boolean nonSmartphoneLocating = false;

        private boolean shareLocation = true;

        private long shareOffTimestamp = -1;

        private boolean pendingInvite = false;

        private boolean mapDisplay = true;

        public Builder() {
        }

        /**
         * Overwrites all seven values from the given instance; a null argument leaves the builder
         * as it was, so chained setters still apply on top of the defaults.
         */
        public Builder from(FamilyMemberFeatures features) {
            if (features != null) {
                device = features.device;
                smartphone = features.smartphone;
                nonSmartphoneLocating = features.nonSmartphoneLocating;
                shareLocation = features.shareLocation;
                shareOffTimestamp = features.shareOffTimestamp;
                pendingInvite = features.pendingInvite;
                mapDisplay = features.mapDisplay;
            }
            return this;
        }

        public Builder setDevice(boolean device) {
            this.device = device;
            return this;
        }

        public Builder setSmartphone(boolean smartphone) {
            this.smartphone = smartphone;
            return this;
        }

        public Builder setNonSmartphoneLocating(boolean nonSmartphoneLocating) {
            this.nonSmartphoneLocating = nonSmartphoneLocating;
            return this;
        }

        public Builder setShareLocation(boolean shareLocation) {
            this.shareLocation = shareLocation;
            return this;
        }

        public Builder setShareOffTimestamp(long shareOffTimestamp) {
            this.shareOffTimestamp = shareOffTimestamp;
            return this;
        }

        public Builder setPendingInvite(boolean pendingInvite) {
            this.pendingInvite = pendingInvite;
            return this;
        }

        public Builder setMapDisplay(boolean mapDisplay) {
            this.mapDisplay = mapDisplay;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns a new object holding the builder's values at
         * that moment.
         */
        public FamilyMemberFeatures build() {
            return new FamilyMemberFeatures(this);
        }

    }

}
