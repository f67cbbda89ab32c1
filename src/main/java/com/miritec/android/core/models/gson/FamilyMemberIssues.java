/*
 * Immutable description of one issue reported for a family member: two flags, four display strings
 * and a Type code, parcelable for moving between Android components. The Type constants take short
 * JSON codes through Gson's SerializedName, with alternate spellings accepted when reading.
 * Instances come from the nested Builder, whose defaults (false flags, null strings, UNKNOWN type)
 * also make up the shared default instance. The parcel layout writes a presence flag before the
 * type name, and equals and hashCode cover every field with null-safe comparisons.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Family member issues.
 */
public final class FamilyMemberIssues implements Parcelable {

    /**
     * JSON reads "lo", "LO" or "LOGGED_OUT" as LOGGED_OUT, and likewise for the other constants
     * with alternates; OUT_OF_BATTERY lists only "bd", and UNKNOWN carries no annotation.
     */
    public static enum Type {

        @SerializedName("bd")
        OUT_OF_BATTERY,

        @SerializedName(value="lo", alternate={"LO", "LOGGED_OUT"})
        LOGGED_OUT,

        @SerializedName(value="br", alternate={"BR", "BACKGROUND_REFRESH_OFF"})
        BACKGROUND_REFRESH_OFF,

        @SerializedName(value="ls", alternate={"LS", "LOCATION_SERVICES_OFF"})
        LOCATION_SERVICES_OFF,

        @SerializedName(value="lc", alternate={"LC", "LOST_CONNECTION"})
        LOST_CONNECTION,

        @SerializedName(value="lp", alternate={"LP", "LOCATION_PERMISSIONS"})
        LOCATION_PERMISSIONS,

        UNKNOWN,

    }

    private static final FamilyMemberIssues DEFAULT_INSTANCE;

    public final boolean disconnected;

    public final String status;

    /**
     * Issue title.
     */
    public final String title;

    public final String dialog;

    public final String action;

    public final boolean troubleshooting;

    /**
     * Issue type.
     */
    public final Type type;

    public static FamilyMemberIssues defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        // Goes through the no-argument constructor, which delegates to a fresh Builder, so the
        // default holds false flags, null strings and Type.UNKNOWN.
        DEFAULT_INSTANCE = new FamilyMemberIssues();
    }

    private FamilyMemberIssues() {
        this(new Builder());
    }

    private FamilyMemberIssues(Builder b) {
        disconnected = b.disconnected;
        status = b.status;
        title = b.title;
        dialog = b.dialog;
        action = b.action;
        troubleshooting = b.troubleshooting;
        type = b.type;
    }

    public static final Creator<FamilyMemberIssues> CREATOR = new Parcelable.Creator<FamilyMemberIssues>() {
        public FamilyMemberIssues createFromParcel(Parcel source) {
            return new FamilyMemberIssues(source);
        }

        public FamilyMemberIssues[] newArray(int size) {
            return new FamilyMemberIssues[size];
        }
    };

    /**
     * Reads in writeToParcel's order. The type is guarded by an int flag, and a zero flag yields
     * UNKNOWN rather than null, so an instance written with a null type comes back with UNKNOWN.
     * Type.valueOf needs the stored string to be an exact constant name, which name() on the write
     * side supplies.
     */
    private FamilyMemberIssues(Parcel source) {
        disconnected = source.readInt() > 0;
        status = source.readString();
        title = source.readString();
        dialog = source.readString();
        action = source.readString();
        troubleshooting = source.readInt() > 0;
        if (source.readInt() > 0) {
            type = Type.valueOf(source.readString());
        } else {
            type = Type.UNKNOWN;
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(disconnected ? 1 : 0);
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(dialog);
        dest.writeString(action);
        dest.writeInt(troubleshooting ? 1 : 0);
        // The 1/0 flag tells the reader whether a type name string follows, so a null type needs
        // no string of its own.
        dest.writeInt(type == null ? 0 : 1);
        if (type != null) {
            dest.writeString(type.name());
        }
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof FamilyMemberIssues)) {
            return false;
        }
        FamilyMemberIssues other = (FamilyMemberIssues) object;
        // TextUtils.equals treats two null strings as equal, and enum constants compare by
        // identity.
        return disconnected == other.disconnected &&
                TextUtils.equals(status, other.status) &&
                TextUtils.equals(title, other.title) &&
                TextUtils.equals(dialog, other.dialog) &&
                TextUtils.equals(action, other.action) &&
                troubleshooting == other.troubleshooting &&
                type == other.type;
    }

    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + (disconnected ? 1 : 0);
        hashCode = 31 * hashCode + (status == null ? 0 : status.hashCode());
        hashCode = 31 * hashCode + (title == null ? 0 : title.hashCode());
        hashCode = 31 * hashCode + (dialog == null ? 0 : dialog.hashCode());
        hashCode = 31 * hashCode + (action == null ? 0 : action.hashCode());
        hashCode = 31 * hashCode + (troubleshooting ? 1 : 0);
        hashCode = 31 * hashCode + (type == null ? 0 : type.hashCode());
        return hashCode;
    }

    public static class Builder {

        private boolean disconnected = false;

        private String status = null;

        private String title = null;

        private String dialog = null;

        private String action = null;

        private boolean troubleshooting = false;

        /**
         * UNKNOWN is the starting type, so a builder left untouched never yields a null type;
         * setType still accepts null.
         */
        private Type type = Type.UNKNOWN;

        public Builder() {
        }

        public Builder setDisconnected(boolean disconnected) {
            this.disconnected = disconnected;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDialog(String dialog) {
            this.dialog = dialog;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setTroubleshooting(boolean troubleshooting) {
            this.troubleshooting = troubleshooting;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public FamilyMemberIssues build() {
            return new FamilyMemberIssues(this);
        }

    }

}
