/*
 * Holds one person's profile, location and status for a shared group, filled from JSON by a Gson
 * set up with custom adapters and passed between Android components as a Parcelable. Every
 * constructor first sets the nested Features, RelationGroup, Issues, Medical and the
 * communications list to non-null defaults, and fromJson restores three of them if parsing leaves
 * them null, so most accessors read the nested objects without checks. Phone and email come from
 * the communications list, using the explicit fields first. State, map visibility and equality are
 * all worked out from the Features, Issues and location groups together. writeToParcel and the
 * Parcel constructor must keep the exact same field order.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.data.SessionManager;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.json.JsonAdapters;
import com.miritec.android.utils.BroadcastHelper;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FamilyMember implements Parcelable {
    private static final String LOG_TAG = "FamilyMember";
    /**
     * Rebuilds instances through the Parcel constructor, so it depends on that constructor reading
     * fields in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<FamilyMember> CREATOR = new Creator<FamilyMember>() {

        @Override
        public FamilyMember createFromParcel(Parcel parcel) {
            return new FamilyMember(parcel);
        }

        @Override
        public FamilyMember[] newArray(int size) {
            return new FamilyMember[size];
        }
    };
    /**
     * getFakeAllMember assigns this same "*" id to its synthetic member.
     */
    public static final String FAKE_ALL_ID = "*";
    public static final String FAKE_LIFE360_ID = "Life360";
    public static final String PARAM_SHARE_LOCATION = "shareLocation";
    /**
     * Value in milliseconds: 24 h × 60 min × 60 s × 1000 = 86,400,000, one day.
     */
    public static final int SHOW_ON_MAP_TIMEOUT = 86400000;
    /**
     * Caches the result of isCurrentUser; stays null until a session user id is available, and is
     * neither parcelled nor copied by the copy constructors.
     */
    private Boolean mIsCurrentUser;
    public String avatar;
    public String circleId;
    public List<Communication> communications;
    public long createdAt;
    public Features features;
    public String firstName;
    public String id;
    public boolean isAdmin;
    public Issues issues;
    public String lastName;
    public MapLocation location;
    public String loginEmail;
    public Medical medical;
    public int position;
    /**
     * Transient, so Gson skips it; fromJson fills it from a VOICE communication, and the Parcel
     * round trip carries it explicitly as the last string.
     */
    public transient String phoneNumber;
    public RelationGroup relation;

    public enum AgeGroup {
        ADULT,
        CHILD,
        UNKNOWN
    }

    public enum Gender {
        FEMALE,
        MALE,
        UNKNOWN
    }

    public enum Relation {
        UNKNOWN
    }

    public enum State {
        ACTIVE,
        STALE,
        INVITED,
        NOT_CONNECTED
    }

    /**
     * Default values shared by every constructor: empty strings, isAdmin true, and fresh nested
     * groups so later dereferences of features, issues, relation and medical do not hit null.
     */
    public FamilyMember() {
        this.id = "";
        this.firstName = "";
        this.lastName = "";
        this.isAdmin = true;
        this.loginEmail = "";
        this.features = new Features();
        this.relation = new RelationGroup();
        this.issues = new Issues();
        this.communications = new ArrayList();
        this.medical = new Medical();
        this.phoneNumber = "";
    }

    /**
     * Same defaults, then wraps the platform Location in a MapLocation.
     */
    public FamilyMember(Location location) {
        this.id = "";
        this.firstName = "";
        this.lastName = "";
        this.isAdmin = true;
        this.loginEmail = "";
        this.features = new Features();
        this.relation = new RelationGroup();
        this.issues = new Issues();
        this.communications = new ArrayList();
        this.medical = new Medical();
        this.phoneNumber = "";
        this.location = new MapLocation(location);
    }

    /**
     * Defaults are set first and then overwritten by the arguments, so a null argument ends up
     * stored as null.
     */
    public FamilyMember(String firstName, String lastName, String id) {
        this.id = "";
        this.firstName = "";
        this.lastName = "";
        this.isAdmin = true;
        this.loginEmail = "";
        this.features = new Features();
        this.relation = new RelationGroup();
        this.issues = new Issues();
        this.communications = new ArrayList();
        this.medical = new Medical();
        this.phoneNumber = "";
        this.firstName = firstName;
        this.lastName = lastName;
        this.id = id;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored on the other or every later read is shifted. Optional groups are preceded by an int
     * flag, where any value above 0 means present.
     */
    public FamilyMember(Parcel parcel) {
        boolean flag;
        boolean nonSmartphoneLocating;
        boolean shareLocation;
        this.id = "";
        this.firstName = "";
        this.lastName = "";
        this.isAdmin = true;
        this.loginEmail = "";
        this.features = new Features();
        this.relation = new RelationGroup();
        this.issues = new Issues();
        this.communications = new ArrayList();
        this.medical = new Medical();
        this.phoneNumber = "";
        Gson gson = new Gson();
        this.firstName = parcel.readString();
        this.lastName = parcel.readString();
        this.id = parcel.readString();
        this.isAdmin = parcel.readInt() > 0;
        this.loginEmail = parcel.readString();
        this.avatar = parcel.readString();
        this.createdAt = parcel.readLong();
        this.position = parcel.readInt();
        // When the flag is 0 the location stays null.
        boolean hasLocation = parcel.readInt() > 0;
        if (hasLocation) {
            this.location = (MapLocation) parcel.readParcelable(MapLocation.class.getClassLoader());
        }
        // If the writer had null features, the flag is 0 and this object keeps the default
        // Features from above. For example, device, smartphone and mapDisplay come back true
        // instead of null, so a null features does not survive the round trip.
        boolean hasFeatures = parcel.readInt() > 0;
        if (hasFeatures) {
            this.features = new Features();
            this.features.device = parcel.readInt() > 0;
            Features smartphoneTarget = this.features;
            if (parcel.readInt() > 0) {
                flag = true;
            } else {
                flag = false;
            }
            smartphoneTarget.smartphone = flag;
            Features locatingTarget = this.features;
            if (parcel.readInt() > 0) {
                nonSmartphoneLocating = true;
            } else {
                nonSmartphoneLocating = false;
            }
            locatingTarget.nonSmartphoneLocating = nonSmartphoneLocating;
            Features shareTarget = this.features;
            if (parcel.readInt() > 0) {
                shareLocation = true;
            } else {
                shareLocation = false;
            }
            shareTarget.shareLocation = shareLocation;
            this.features.shareOffTimestamp = parcel.readLong();
            Features inviteTarget = this.features;
            if (parcel.readInt() > 0) {
                flag = true;
            } else {
                flag = false;
            }
            inviteTarget.pendingInvite = flag;
            this.features.mapDisplay = parcel.readInt() > 0;
        }
        // Enum values travel as their name() strings; valueOf throws IllegalArgumentException for
        // a name that is not a constant, so the writer must use the same enums.
        if (parcel.readInt() > 0) {
            String readString = parcel.readString();
            this.relation.relation = Relation.valueOf(readString);
            this.relation.ageGroup = AgeGroup.valueOf(parcel.readString());
            this.relation.gender = Gender.valueOf(parcel.readString());
        }
        // Issues has no presence flag and is always read. Its type field is not in the parcel, so
        // it stays UNKNOWN after a round trip.
        this.issues.disconnected = parcel.readInt() > 0;
        this.issues.status = parcel.readString();
        this.issues.title = parcel.readString();
        this.issues.dialog = parcel.readString();
        this.issues.action = parcel.readString();
        Issues issuesTarget = this.issues;
        if (parcel.readInt() > 0) {
            flag = true;
        } else {
            flag = false;
        }
        issuesTarget.troubleshooting = flag;
        // Medical travels as one JSON string made by a plain Gson in writeToParcel and parsed back
        // here.
        this.medical = gson.fromJson(parcel.readString(), Medical.class);
        this.phoneNumber = parcel.readString();
    }

    /**
     * Copy constructor; a null source leaves all defaults. The communications list is not copied,
     * so the copy starts with an empty one, while loginEmail is taken through getEmail().
     */
    public FamilyMember(FamilyMember familyMember) {
        this.id = "";
        this.firstName = "";
        this.lastName = "";
        this.isAdmin = true;
        this.loginEmail = "";
        this.features = new Features();
        this.relation = new RelationGroup();
        this.issues = new Issues();
        this.communications = new ArrayList();
        this.medical = new Medical();
        this.phoneNumber = "";
        if (familyMember != null) {
            this.id = familyMember.getId();
            this.firstName = familyMember.getFirstName();
            this.lastName = familyMember.getLastName();
            this.isAdmin = familyMember.isAdmin();
            // getEmail falls back to the first EMAIL communication, so an empty source loginEmail
            // becomes that address, or null when there is none.
            this.loginEmail = familyMember.getEmail();
            this.avatar = familyMember.avatar;
            this.createdAt = familyMember.createdAt;
            this.position = familyMember.position;
            if (familyMember.features != null) {
                this.features = new Features();
                this.features.device = familyMember.features.device;
                this.features.nonSmartphoneLocating = familyMember.features.nonSmartphoneLocating;
                this.features.shareLocation = familyMember.features.shareLocation;
                this.features.shareOffTimestamp = familyMember.features.shareOffTimestamp;
                this.features.smartphone = familyMember.features.smartphone;
                this.features.pendingInvite = familyMember.features.pendingInvite;
                this.features.mapDisplay = familyMember.features.mapDisplay;
            }
            if (familyMember.location != null) {
                // Location is duplicated through MapLocation's copy constructor rather than
                // shared.
                this.location = new MapLocation(familyMember.location);
            }
            if (familyMember.medical != null) {
                // The medical lists are assigned by reference, so both members share the same List
                // objects and a change made through one is visible through the other.
                this.medical.instructions = familyMember.medical.instructions;
                this.medical.allergies = familyMember.medical.allergies;
                this.medical.medicalConditions = familyMember.medical.medicalConditions;
                this.medical.doctors = familyMember.medical.doctors;
                this.medical.medications = familyMember.medical.medications;
            }
            if (familyMember.relation != null) {
                this.relation.relation = familyMember.relation.relation;
                this.relation.ageGroup = familyMember.relation.ageGroup;
                this.relation.gender = familyMember.relation.gender;
            }
            // The source issues is dereferenced with no null check, so it must be non-null.
            this.issues.disconnected = familyMember.issues.disconnected;
            this.issues.status = familyMember.issues.status;
            this.issues.title = familyMember.issues.title;
            this.issues.dialog = familyMember.issues.dialog;
            this.issues.action = familyMember.issues.action;
            this.issues.troubleshooting = familyMember.issues.troubleshooting;
            this.issues.type = familyMember.issues.type;
            this.phoneNumber = familyMember.phoneNumber;
        }
    }

    /**
     * Builds a new Gson on each call, with adapters for primitive booleans, MapLocation and
     * RelationGroup, then repairs fields that parsing may have left null.
     */
    public static FamilyMember fromJson(String json) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Boolean.TYPE, new JsonAdapters.BooleanAdapter());
        builder.registerTypeAdapter(MapLocation.class, new JsonAdapters.MapLocationAdapter());
        builder.registerTypeAdapter(RelationGroup.class, new JsonAdapters.RelationGroupAdapter());
        FamilyMember familyMember = builder.create().fromJson(json, FamilyMember.class);
        if (familyMember.medical == null) {
            familyMember.medical = new Medical();
        }
        // Scans every communication without stopping, so the last VOICE entry wins. For example,
        // [Voice a, Email b, Voice c] sets phoneNumber to c.
        Iterator<Communication> it = familyMember.communications.iterator();
        while (it.hasNext()) {
            Communication next = it.next();
            if (next.channel == Communication.Channel.VOICE) {
                familyMember.phoneNumber = next.value;
            }
        }
        if (familyMember.relation == null) {
            familyMember.relation = new RelationGroup();
        }
        if (familyMember.issues == null) {
            familyMember.issues = new Issues();
        }
        return familyMember;
    }

    /**
     * Synthetic member standing for everyone, named from the string resource and keyed by the
     * FAKE_ALL_ID value.
     */
    public static FamilyMember getFakeAllMember(Context context) {
        FamilyMember familyMember = new FamilyMember();
        familyMember.firstName = context.getString(R.string.all);
        familyMember.id = "*";
        return familyMember;
    }

    /**
     * Copies only id, names, isAdmin and avatar; everything else, including email and location,
     * keeps constructor defaults. The argument must be non-null.
     */
    public static FamilyMember makeShallowCopy(FamilyMember familyMember) {
        FamilyMember familyMember2 = new FamilyMember();
        familyMember2.id = familyMember.id;
        familyMember2.firstName = familyMember.firstName;
        familyMember2.lastName = familyMember.lastName;
        familyMember2.isAdmin = familyMember.isAdmin;
        familyMember2.avatar = familyMember.avatar;
        return familyMember2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Full equality includes location; no hashCode override is shown alongside it.
     */
    @Override
    public boolean equals(Object obj) {
        return equals(obj, true);
    }

    /**
     * Compares identity, names, email, relation, admin flag, avatar, creation time, phone, and
     * some feature flags. pendingInvite and mapDisplay count only through getState() and
     * showOnMap(). position, communications, medical and most issue fields are ignored, so members
     * differing only in those are equal. With compareLocation false the location is skipped,
     * though showOnMap() still depends on it. features must be non-null on both sides.
     */
    public boolean equals(Object obj, boolean compareLocation) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FamilyMember)) {
            return false;
        }
        FamilyMember familyMember = (FamilyMember) obj;
        return BroadcastHelper.areEqual(familyMember.id, this.id) && BroadcastHelper.areEqual(familyMember.firstName, this.firstName) && BroadcastHelper.areEqual(familyMember.lastName, this.lastName) && BroadcastHelper.areEqual(familyMember.loginEmail, this.loginEmail) && BroadcastHelper.areEqual(familyMember.relation, this.relation) && familyMember.isAdmin == this.isAdmin && BroadcastHelper.areEqual(familyMember.avatar, this.avatar) && familyMember.createdAt == this.createdAt && (!compareLocation || BroadcastHelper.areEqual(familyMember.location, this.location)) && BroadcastHelper.areEqual(familyMember.phoneNumber, this.phoneNumber) && familyMember.features.nonSmartphoneLocating == this.features.nonSmartphoneLocating && familyMember.features.shareLocation == this.features.shareLocation && familyMember.features.shareOffTimestamp == this.features.shareOffTimestamp && familyMember.getState() == getState() && familyMember.features.device == this.features.device && BroadcastHelper.areEqual(Boolean.valueOf(familyMember.features.smartphone), Boolean.valueOf(this.features.smartphone)) && familyMember.showOnMap() == showOnMap();
    }

    /**
     * The address accessors below return "" when no location has been set.
     */
    public String getAddress() {
        return this.location != null ? this.location.getAddress() : "";
    }

    public String getAddress(String str) {
        return this.location != null ? this.location.getAddress(str) : "";
    }

    public String getAddress1() {
        return this.location != null ? this.location.getAddress1() : "";
    }

    public String getAddress2() {
        return this.location != null ? this.location.getAddress2() : "";
    }

    /**
     * The medical accessors index straight into the lists; an index outside 0..count-1 throws
     * IndexOutOfBoundsException.
     */
    public Medical.Description getAllergy(int i) {
        return this.medical.allergies.get(i);
    }

    public int getAllergyCount() {
        return this.medical.allergies.size();
    }

    /**
     * Returns -1 when there is no location.
     */
    public float getBattery() {
        return this.location != null ? this.location.battery : -1.0f;
    }

    public Medical.Description getDoctor(int i) {
        return this.medical.doctors.get(i);
    }

    public int getDoctorCount() {
        return this.medical.doctors.size();
    }

    /**
     * Prefers the phoneNumber field; otherwise returns the first VOICE communication's value as
     * stored, or null if there is none.
     */
    public String getE164PhoneNumberString() {
        if (TextUtils.isEmpty(this.phoneNumber)) {
            Iterator<Communication> it = this.communications.iterator();
            while (it.hasNext()) {
                Communication next = it.next();
                if (next.channel == Communication.Channel.VOICE) {
                    return next.value;
                }
            }
            return null;
        }
        return this.phoneNumber;
    }

    /**
     * Same lookup as the phone getter: loginEmail first, then the first EMAIL communication, else
     * null.
     */
    public String getEmail() {
        if (TextUtils.isEmpty(this.loginEmail)) {
            Iterator<Communication> it = this.communications.iterator();
            while (it.hasNext()) {
                Communication next = it.next();
                if (next.channel == Communication.Channel.EMAIL) {
                    return next.value;
                }
            }
            return null;
        }
        return this.loginEmail;
    }

    public String getFirstName() {
        return this.firstName;
    }

    /**
     * TextUtils.isEmpty treats null as empty. ("Ann","") gives "Ann", ("","Lee") gives "Lee",
     * ("Ann","Lee") gives "Ann Lee"; if both are empty, firstName is returned as is.
     */
    public String getFullName() {
        return TextUtils.isEmpty(this.lastName) ? this.firstName : TextUtils.isEmpty(this.firstName) ? this.lastName : this.firstName + " " + this.lastName;
    }

    public String getId() {
        return this.id;
    }

    public List<String> getInstructions() {
        return this.medical.instructions;
    }

    /**
     * Returns 0 when no location exists.
     */
    public long getLastLocationUpdate() {
        return this.location != null ? this.location.getTime() : 0;
    }

    public String getLastName() {
        return this.lastName;
    }

    /**
     * Null rather than a default point when there is no location.
     */
    public LatLng getLatLng() {
        return this.location != null ? this.location.getPoint() : null;
    }

    public MapLocation getLocation() {
        return this.location;
    }

    public Medical.Description getMedicalCondition(int i) {
        return this.medical.medicalConditions.get(i);
    }

    public int getMedicalConditionCount() {
        return this.medical.medicalConditions.size();
    }

    public Medical.Description getMedication(int i) {
        return this.medical.medications.get(i);
    }

    public int getMedicationCount() {
        return this.medical.medications.size();
    }

    public boolean getNonSmartphoneLocating() {
        return this.features.nonSmartphoneLocating;
    }

    /**
     * Parses with a null default region, so libphonenumber only accepts numbers in international
     * form starting with '+'. Other input throws NumberParseException, which is logged, and null
     * is returned.
     */
    public Phonenumber.PhoneNumber getPhoneNumber() {
        if (TextUtils.isEmpty(this.phoneNumber)) {
            Logger.debug(LOG_TAG, "No phone number set for:" + (TextUtils.isEmpty(this.id) ? "NO_ID" : this.id));
            return null;
        }
        Phonenumber.PhoneNumber parsed = null;
        try {
            parsed = PhoneNumberUtil.getInstance().parse(this.phoneNumber, null);
        } catch (NumberParseException e) {
            Logger.error(LOG_TAG, "Error parsing phone number:" + (TextUtils.isEmpty(this.phoneNumber) ? "INVALID" : this.phoneNumber), e);
        }
        return parsed;
    }

    public String getPlaceName() {
        return this.location != null ? this.location.name : "";
    }

    /**
     * Returns -1 when there is no location.
     */
    public long getPlaceSince() {
        return this.location != null ? this.location.since : -1;
    }

    public String getShortAddress() {
        return this.location != null ? this.location.getShortAddress() : "";
    }

    /**
     * Checks in priority order: null features gives NOT_CONNECTED, a pending invite gives INVITED
     * even when disconnected, a disconnected issue gives STALE, and anything else is ACTIVE.
     */
    public State getState() {
        if (this.features == null) {
            return State.NOT_CONNECTED;
        }
        if (this.features.pendingInvite) {
            return State.INVITED;
        }
        if (this.issues.disconnected) {
            return State.STALE;
        }
        return State.ACTIVE;
    }

    /**
     * Reports true when no location is known.
     */
    public boolean getWifiState() {
        return this.location != null ? this.location.wifiState : true;
    }

    /**
     * Both phone checks require device; smartphone then decides which one holds, so at most one of
     * the two is true.
     */
    public boolean hasFeaturePhone() {
        return this.features.device && !this.features.smartphone;
    }

    public boolean hasSmartPhone() {
        return this.features.device && this.features.smartphone;
    }

    public boolean hasValidLocation() {
        return this.location != null && this.location.hasValidLocation();
    }

    public boolean isAddressSpecified() {
        return this.location != null ? this.location.isAddressSpecified() : false;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }

    /**
     * Unlike the other location accessors, this one dereferences location directly, so location
     * must be set before calling.
     */
    public boolean isConnected() {
        return this.location.hasValidLocation() || getNonSmartphoneLocating();
    }

    /**
     * Caches the answer only when a session user id exists. Without a context, an id or a session
     * id, it returns false and leaves the cache null so a later call can try again. A cached
     * answer is not refreshed if the id changes.
     */
    public boolean isCurrentUser(Context context) {
        if (this.mIsCurrentUser == null) {
            if (context != null && this.id != null) {
                String currentUserId = SessionManager.getInstance(context).getUserId();
                if (currentUserId != null) {
                    this.mIsCurrentUser = Boolean.valueOf(this.id.equals(currentUserId));
                    return this.mIsCurrentUser.booleanValue();
                }
            }
            return false;
        }
        return this.mIsCurrentUser.booleanValue();
    }

    /**
     * Ignores instance state. With now = 1,000,000 and maxAge = 60,000, any timestamp of 940,000
     * or more counts as fresh.
     */
    public boolean isFresh(long timestamp, long maxAge) {
        if (timestamp >= System.currentTimeMillis() - maxAge) {
            return true;
        }
        return false;
    }

    /**
     * True for smartphone members, and also for any member that already has a location.
     */
    public boolean isHistoryEnabled() {
        return hasSmartPhone() || this.location != null;
    }

    public boolean isInTransit() {
        return this.location != null && this.location.inTransit;
    }

    /**
     * Needs a valid location; feature phones are then shown whatever mapDisplay says, while other
     * members are shown only when mapDisplay is true.
     */
    public boolean showOnMap() {
        return hasValidLocation() && (hasFeaturePhone() || this.features.mapDisplay);
    }

    @Override
    public String toString() {
        // Features.toString returns "" for null features, so the summary still builds.
        return (("id:" + (getId() != null ? getId() : "")) + " Name:" + (getFullName() != null ? getFullName() : "")) + " email:" + (getEmail() != null ? getEmail() : "") + " state:" + (getState() != null ? getState().name() : "statenull") + " hasValidLocation:" + hasValidLocation() + " avatar:" + (this.avatar != null ? this.avatar : "") + " isAdmin:" + this.isAdmin + Features.toString(this.features);
    }

    /**
     * Field order here is the contract read by the Parcel constructor. Nested Features are
     * flattened into ints and a long behind a presence flag, and the flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        int i2 = 1;
        Gson gson = new Gson();
        parcel.writeString(this.firstName);
        parcel.writeString(this.lastName);
        parcel.writeString(this.id);
        parcel.writeInt(this.isAdmin ? 1 : 0);
        parcel.writeString(this.loginEmail);
        parcel.writeString(this.avatar);
        parcel.writeLong(this.createdAt);
        parcel.writeInt(this.position);
        // A presence int precedes the optional location, which is written with parcelable flags 0.
        parcel.writeInt(this.location != null ? 1 : 0);
        if (this.location != null) {
            parcel.writeParcelable(this.location, 0);
        }
        parcel.writeInt(this.features != null ? 1 : 0);
        if (this.features != null) {
            parcel.writeInt(this.features.device ? 1 : 0);
            parcel.writeInt(this.features.smartphone ? 1 : 0);
            parcel.writeInt(this.features.nonSmartphoneLocating ? 1 : 0);
            parcel.writeInt(this.features.shareLocation ? 1 : 0);
            parcel.writeLong(this.features.shareOffTimestamp);
            parcel.writeInt(this.features.pendingInvite ? 1 : 0);
            parcel.writeInt(this.features.mapDisplay ? 1 : 0);
        }
        // When relation is present, all three of its enums must be non-null, because name() is
        // called on each.
        parcel.writeInt(this.relation != null ? 1 : 0);
        if (this.relation != null) {
            parcel.writeString(this.relation.relation.name());
            parcel.writeString(this.relation.ageGroup.name());
            parcel.writeString(this.relation.gender.name());
        }
        parcel.writeInt(this.issues.disconnected ? 1 : 0);
        parcel.writeString(this.issues.status);
        parcel.writeString(this.issues.title);
        parcel.writeString(this.issues.dialog);
        parcel.writeString(this.issues.action);
        // i2 starts at 1 and is reused as the troubleshooting bit, becoming 0 when it is false.
        if (!this.issues.troubleshooting) {
            i2 = 0;
        }
        parcel.writeInt(i2);
        parcel.writeString(gson.toJson(this.medical));
        parcel.writeString(this.phoneNumber);
    }

    /**
     * A new Features has device, smartphone, shareLocation and mapDisplay true, and
     * shareOffTimestamp -1. This is the state members fall back to when features are absent from a
     * parcel.
     */
    public static class Features {
        public boolean device;
        public boolean mapDisplay;
        public boolean nonSmartphoneLocating;
        public boolean pendingInvite;
        public boolean shareLocation;
        public long shareOffTimestamp;
        public boolean smartphone;

        public Features() {
            this.device = true;
            this.smartphone = true;
            this.nonSmartphoneLocating = false;
            this.shareLocation = true;
            this.shareOffTimestamp = -1;
            this.pendingInvite = false;
            this.mapDisplay = true;
        }

        /**
         * Static so it can handle null: a null argument yields "", otherwise it gives
         * space-prefixed key:value pairs that toString appends.
         */
        public static String toString(Features features) {
            StringBuilder sb = new StringBuilder();
            if (features != null) {
                sb.append(" device:" + features.device);
                sb.append(" smartphone:" + features.smartphone);
                sb.append(" nonSmartphoneLocating:" + features.nonSmartphoneLocating);
                sb.append(" shareLocation:" + features.shareLocation);
                sb.append(" shareOffTimestamp:" + features.shareOffTimestamp);
                sb.append(" pendingInvite:" + features.pendingInvite);
                sb.append(" mapDisplay:" + features.mapDisplay);
            }
            return sb.toString();
        }
    }

    /**
     * Issues start with disconnected and troubleshooting false and type UNKNOWN.
     */
    public static class Issues {
        public String action;
        public String dialog;
        public boolean disconnected;
        public String status;
        public String title;
        public boolean troubleshooting;
        public Type type;

        /**
         * JSON uses the short codes in SerializedName; UNKNOWN has no annotation, so its JSON name
         * is its constant name.
         */
        public static enum Type {
            @SerializedName("lo")
            LOGGED_OUT,
            @SerializedName("br")
            BACKGROUND_REFRESH_OFF,
            @SerializedName("ls")
            LOCATION_SERVICES_OFF,
            @SerializedName("lc")
            LOST_CONNECTION,
            UNKNOWN
        }

        public Issues() {
            this.disconnected = false;
            this.troubleshooting = false;
            this.type = Type.UNKNOWN;
        }
    }

    /**
     * Every list starts empty, so the count accessors return 0 for a new Medical rather than
     * failing.
     */
    public static class Medical {
        public List<Description> allergies;
        public List<Description> doctors;
        public List<String> instructions;
        public List<Description> medicalConditions;
        public List<Description> medications;

        public static class Description {
            public String description;
            public String label;
        }

        public Medical() {
            this.instructions = new ArrayList();
            this.doctors = new ArrayList();
            this.medicalConditions = new ArrayList();
            this.medications = new ArrayList();
            this.allergies = new ArrayList();
        }
    }

    /**
     * New groups are all UNKNOWN. equals compares the three enums by identity and returns false
     * for null or other types through instanceof.
     */
    public static class RelationGroup {
        public AgeGroup ageGroup;
        public Gender gender;
        public Relation relation;

        public RelationGroup() {
            this.ageGroup = AgeGroup.UNKNOWN;
            this.gender = Gender.UNKNOWN;
            this.relation = Relation.UNKNOWN;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RelationGroup)) {
                return false;
            }
            RelationGroup relationGroup = (RelationGroup) obj;
            return relationGroup.relation == this.relation && relationGroup.ageGroup == this.ageGroup && relationGroup.gender == this.gender;
        }
    }

    /**
     * Channel values match the JSON names "Email" and "Voice"; FamilyMember reads value as the
     * phone number or email, depending on the channel.
     */
    public static class Communication {
        public Channel channel;
        public String type;
        public String value;

        public static enum Channel {
            @SerializedName("Email")
            EMAIL,
            @SerializedName("Voice")
            VOICE
        }

        public Communication() {
            this.value = "";
            this.type = "";
        }
    }
}
