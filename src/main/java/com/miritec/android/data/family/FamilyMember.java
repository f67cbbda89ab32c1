/*
 * Holds a family member's profile, notification settings and last known location, and passes them
 * between components as a Parcelable. The fields are public and start with defaults. The Parcel
 * constructor and writeToParcel must keep the same order and types, or every later field is
 * misread. The freshness checks combine location with lastUpdateTime. equals compares most fields
 * through ImageUtils.equal and can leave out the timestamp and location, while hashCode uses only
 * userId.
 */
package com.miritec.android.data.family;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miritec.android.data.map.MapLocation;
import com.miritec.android.utils.ImageUtils;

import java.util.ArrayList;

public class FamilyMember implements Parcelable {

  public static final Creator<FamilyMember> CREATOR = new FamilyMemberCreator();

  public String    firstName   = "";
  public String    lastName    = "";
  public String    userId      = "";
  public boolean   enabled     = true;
  public String    email       = "";
  public String    phone       = "";
  public String    avatarUrl   = "";
  public boolean   locationEnabled = true;
  /**
   * writeToParcel writes this default as "u", and the Parcel constructor reads "u" back as
   * SEX_UNKNOWN.
   */
  public Sex       sex    = Sex.SEX_UNKNOWN;
  public String    nickname    = "";
  public int       age         = 2;
  public String    deviceType;
  public long      joinedTime  = -1L;
  /**
   * With a location set, a value of -1 lies below now minus any realistic staleness, so
   * isStaleSince reports a member that was never updated as stale.
   */
  public long      lastUpdateTime  = -1L;
  public String    address     = "";
  public String    city        = "";
  public String    country     = "";
  public String    timezone    = "";
  public int       batteryLevel         = 0;
  public int       sharingMode          = 1;
  public int    state = 0;
  public boolean locationShared  = true;
  public boolean master;
  public String    placeName = null;
  public boolean   statusFlag       = false;
  /**
   * This may be null. The location getters then return "" or null, and the freshness checks return
   * stale or invalid.
   */
  public MapLocation location;
  /**
   * The lists start non-null because the Parcel constructor fills them in place with
   * readStringList.
   */
  public ArrayList<String> devices   = new ArrayList<String>();
  public ArrayList<String> alerts    = new ArrayList<String>();
  public ArrayList<String> groups = new ArrayList<String>();
  public String deviceId = "";
  /**
   * Initial capacity 2; the list still grows as needed.
   */
  public ArrayList<String> roles = new ArrayList<String>(2);
  public ArrayList<String> friends   = new ArrayList<String>();
  public ArrayList<String> notes    = new ArrayList<String>();
  public ArrayList<String> events    = new ArrayList<String>();
  public ArrayList<String> fences    = new ArrayList<String>();
  public ArrayList<String> tokens    = new ArrayList<String>();

  public String pictureKey      = "a";

  public boolean notificationsEnabled = true;

  public boolean emailEnabled = true;

  public boolean smsEnabled = true;

  public boolean soundEnabled = true;

  public boolean statusFlagged = true;

  public boolean pushEnabled = true;

  public boolean placeAlerts = true;
  
  public boolean   batteryLow       = true;

  /**
   * The selection flag is written to the parcel and compared in equalsMember, so it is not a
   * UI-only field.
   */
  public boolean selected = false;
  
  public FamilyMember() {
    super();
  }

  public FamilyMember(String firstName, String        lastName,
      String  userId, String        email ) {
    super();
    this.firstName = firstName;
    this.lastName = lastName;
    this.userId = userId;
    this.email = email;
  }

  /**
   * readStringList appends to the lists created by the field initializers, so they hold exactly
   * what was written.
   */
  public FamilyMember(Parcel in) {
    super();
    this.firstName = in.readString();
    this.lastName = in.readString();
    this.userId = in.readString();
    this.enabled = in.readInt() > 0;
    this.email = in.readString();
    this.phone = in.readString();
    this.avatarUrl = in.readString();
    this.locationEnabled = in.readInt() > 0;
    // "m" reads as male, "f" as female; every other value reads as SEX_UNKNOWN.
    String sexCode = in.readString();
    this.sex = "m".equals(sexCode) ? Sex.SEX_MALE : "f".equals(sexCode) ? Sex.SEX_FEMALE : Sex.SEX_UNKNOWN;
    this.nickname = in.readString();
    this.age = in.readInt();
    this.deviceType = in.readString();
    this.joinedTime = in.readLong();
    this.lastUpdateTime = in.readLong();
    this.address = in.readString();
    this.city = in.readString();
    this.country = in.readString();
    this.timezone = in.readString();
    this.batteryLevel = in.readInt();
    this.sharingMode = in.readInt();
    this.locationShared = in.readInt() > 0;
    this.state = in.readInt();
    this.statusFlag = in.readInt() > 0;
    this.placeName = in.readString();
    // The MapLocation class loader lets the nested parcelable be rebuilt; a null location that was
    // written comes back as null.
    this.location = in.readParcelable(MapLocation.class.getClassLoader());

    in.readStringList(this.devices);
    in.readStringList(this.alerts);
    in.readStringList(this.groups);
    this.deviceId = in.readString();
    in.readStringList(this.roles);
    in.readStringList(this.friends);
    in.readStringList(this.notes);
    in.readStringList(this.events);
    in.readStringList(this.fences);
    in.readStringList(this.tokens);
    this.pictureKey = in.readString();

    this.notificationsEnabled = in.readInt() > 0;
    this.emailEnabled = in.readInt() > 0;
    this.smsEnabled = in.readInt() > 0;
    this.soundEnabled = in.readInt() > 0;
    this.statusFlagged = in.readInt() > 0;
    this.pushEnabled = in.readInt() > 0;
    this.placeAlerts = in.readInt() > 0;

    this.batteryLow = in.readInt() > 0;
    
    this.selected = in.readInt() > 0;

    this.master = in.readInt() > 0;
  }

  @Override
  public String toString() {
    // 86400000 ms: one day
    String activity = isStaleSince(86400000L) ? "stale" : "active";
    String validity = hasValidLocation() ? "valid location" : "invalid location";
    return getUserId() + " " + getDisplayName() + " " + activity + " " + validity;
  }

  public String getDisplayName() {
    // If lastName is empty, this returns firstName; otherwise, if firstName is empty, it returns
    // lastName; otherwise it returns both joined by a space. For example, "A" and "B" give "A B",
    // and "A" and "" give "A".
    return TextUtils.isEmpty(lastName) ? firstName : TextUtils.isEmpty(firstName) ? lastName : firstName + " " + lastName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getUserId() {
    return userId;
  }
  
  public int getState() {
    return state;
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public int getSharingMode() {
    return sharingMode;
  }
  
  public String getAvatarUrl() {
    return avatarUrl;
  }

  public boolean isLocationShared() {
    return locationShared;
  }

  public boolean isStatusFlagged() {
    return statusFlagged;
  }
  
  public boolean isSelected() {
    return selected;
  }
  
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
  
  public boolean isMaster() {
    return master;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public String getLocationName() {
    return location == null ? "" : location.getName();
  }

  public String getLocationAddress() {
    return location == null ? "" : location.getAddress();
  }
  
  public String getLocationDetail() {
    return location == null ? "" : location.getDetail();
  }

  public boolean hasLocationData() {
    return location != null && location.hasData();
  }
  
  public boolean isNotificationsEnabled() {
    return notificationsEnabled;
  }

  public boolean isEmailEnabled() {
    return emailEnabled;
  }
  
  public boolean isSmsEnabled() {
    return smsEnabled;
  }

  public boolean isSoundEnabled() {
    return soundEnabled;
  }

  public boolean isBatteryLow() {
    return batteryLow;
  }

  public Location getLocation() {
    return location == null ? null : location.getLocation();
  }

  public String getSubtitle() {
    return timezone;
  }

  // A non-zero state counts as current; otherwise a valid, fresh location is required
  public boolean isCurrent(final long staleness) {
    // Trace: state 3 returns true. State 0 with a latitudeE6 of 0 returns false. State 0 with a
    // valid but stale location returns false. Any other case returns true.
    return hasNonZeroState() ? true : (!this.hasValidLocation() ? false : this.isStaleSince(staleness) ? false : true);
  }

  public boolean hasValidLocation() {
    // Coordinates are checked in E6 units, and a zero latitude or a zero longitude counts as no
    // valid location.
    return location != null && location.getLatitudeE6() != 0 && location.getLongitudeE6() != 0;
  }

  public boolean isStaleSince(final long staleness) {
    // Stale when there is no location or no inner Location. Otherwise it compares times: with
    // staleness 86400000 and an update ten hours ago, now minus one day is earlier than
    // lastUpdateTime, so the result is false.
    return (location == null || location.getLocation() == null) ? true :
      System.currentTimeMillis() - staleness > lastUpdateTime ? true : false;
  }

  public boolean hasNonZeroState() {
    return state != 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(this.firstName);
    out.writeString(this.lastName);
    out.writeString(this.userId);
    out.writeInt(this.enabled ? 1 : 0);
    out.writeString(this.email);
    out.writeString(this.phone);
    out.writeString(this.avatarUrl);
    out.writeInt(this.locationEnabled ? 1 : 0);
    // SEX_MALE is written as "m", SEX_FEMALE as "f", anything else as "u".
    out.writeString(this.sex == Sex.SEX_MALE ? "m" : this.sex == Sex.SEX_FEMALE ? "f" : "u");
    out.writeString(this.nickname);
    out.writeInt(this.age);
    out.writeString(this.deviceType);
    out.writeLong(this.joinedTime);
    out.writeLong(this.lastUpdateTime);
    out.writeString(this.address);
    out.writeString(this.city);
    out.writeString(this.country);
    out.writeString(this.timezone);
    out.writeInt(this.batteryLevel);
    out.writeInt(this.sharingMode);
    out.writeInt(this.locationShared ? 1 : 0);
    out.writeInt(this.state);
    out.writeInt(this.statusFlag ? 1 : 0);
    out.writeString(this.placeName);
    // If location is null, writeParcelable writes a null marker, which readParcelable in the
    // constructor turns back into null.
    out.writeParcelable(this.location, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    out.writeStringList(this.devices);
    out.writeStringList(this.alerts);
    out.writeStringList(this.groups);
    out.writeString(this.deviceId);
    out.writeStringList(this.roles);
    out.writeStringList(this.friends);
    out.writeStringList(this.notes);
    out.writeStringList(this.events);
    out.writeStringList(this.fences);
    out.writeStringList(this.tokens);
    out.writeString(this.pictureKey);

    out.writeInt(this.notificationsEnabled ? 1 : 0);
    out.writeInt(this.emailEnabled ? 1 : 0);
    out.writeInt(this.smsEnabled ? 1 : 0);
    out.writeInt(this.soundEnabled ? 1 : 0);
    out.writeInt(this.statusFlagged ? 1 : 0);
    out.writeInt(this.pushEnabled ? 1 : 0);
    out.writeInt(this.placeAlerts ? 1 : 0);

    out.writeInt(this.batteryLow ? 1 : 0);
    out.writeInt(this.selected ? 1 : 0);
    out.writeInt(this.master ? 1 : 0);
  }

  @Override
  public boolean equals(Object o) {
    // Plain equals compares the timestamp and location as well as the other fields.
    return equalsMember(o, true);
  }

  @Override
  public int hashCode() {
    // userId is compared by equals, so equal members share a hash.
    return userId == null ? 0 : userId.hashCode();
  }

  /**
   * When includeTimestamp is false, lastUpdateTime and location are skipped, so two snapshots that
   * differ only in time and position compare equal. sharingMode, joined with neither flag value,
   * is not part of the comparison.
   */
  public boolean equalsMember(Object o, boolean includeTimestamp) {
    if (o == this) return true;
    // instanceof is false for null, so a null argument returns false here.
    if (!(o instanceof FamilyMember)) return false;
    FamilyMember m = (FamilyMember) o;

    // userId is compared first, which keeps the userId-only hashCode consistent with this method.
    return ImageUtils.equal(m.userId, userId)
        && ImageUtils.equal(m.firstName, firstName)
        && ImageUtils.equal(m.lastName, lastName)
        && ImageUtils.equal(m.email, email)
        && ImageUtils.equal(m.phone, phone)
        && ImageUtils.equal(m.avatarUrl, avatarUrl)
        && m.locationEnabled == locationEnabled
        && ImageUtils.equal(m.sex, sex)
        && m.enabled == enabled
        && ImageUtils.equal(m.nickname, nickname)
        && m.age == age
        && ImageUtils.equal(m.deviceType, deviceType)
        && ImageUtils.equal(m.joinedTime, joinedTime)
        && (!includeTimestamp || ImageUtils.equal(m.lastUpdateTime, lastUpdateTime))
        && ImageUtils.equal(m.address, address)
        && ImageUtils.equal(m.city, city)
        && ImageUtils.equal(m.country, country)
        && ImageUtils.equal(m.timezone, timezone)
        && m.batteryLevel == batteryLevel
        && m.state == state
        && m.statusFlag == statusFlag
        && m.notificationsEnabled == notificationsEnabled
        && m.emailEnabled == emailEnabled
        && m.smsEnabled == smsEnabled
        && m.soundEnabled == soundEnabled
        && m.statusFlagged == statusFlagged
        && m.pushEnabled == pushEnabled
        && m.placeAlerts == placeAlerts
        && m.batteryLow == batteryLow
        && m.locationShared == locationShared
        && ImageUtils.equal(m.placeName, placeName)
        && ImageUtils.equal(m.alerts, alerts)
        && ImageUtils.equal(m.devices, devices)
        && ImageUtils.equal(m.groups, groups)
        && ImageUtils.equal(m.deviceId, deviceId)
        && ImageUtils.equal(m.roles, roles)
        && ImageUtils.equal(m.friends, friends)
        && ImageUtils.equal(m.notes, notes)
        && ImageUtils.equal(m.events, events)
        && ImageUtils.equal(m.fences, fences)
        && (!includeTimestamp || ImageUtils.equal(m.location, location))
        && ImageUtils.equal(m.tokens, tokens)
        && ImageUtils.equal(m.pictureKey, pictureKey)
        && ImageUtils.equal(m.selected, selected)
        && ImageUtils.equal(m.master, master);

  }

}
