/*
 * Plain in-memory holders for one drive's details, not Realm objects. A response wraps a single
 * Trip, and each Trip carries summary counts and measures, an SdkInfo, a list of DriveEvent and a
 * list of waypoint Location values. Every class takes all its values through the constructor and
 * exposes only getters. The toString methods nest, so printing a response prints the whole trip
 * tree. Decimal measures are boxed Double and may be null, while counts and timestamps are
 * primitives.
 */
package com.miritec.model_store.base.localstore;

import java.util.List;

public class DriveDetailsResponse {

  private Trip trip;

  /**
   * The trip is stored as given, with no null check; a null trip comes back from getTrip and
   * prints as "null".
   */
  public DriveDetailsResponse(Trip trip) {
    this.trip = trip;
  }

  public Trip getTrip() {
    return trip;
  }

  @Override
  public String toString() {
    return "DriveDetailsResponse{" +
      "trip=" + trip +
      '}';
  }

  /**
   * Holds one trip's totals. Most fields are final; sdk, events and waypoints are not final but
   * have no setters, and waypoints is package-private, so code in this package can reach it
   * directly.
   */
  public static class Trip {
    private final Double averageSpeed;
    private final int crashCount;
    private final Double distance;
    private final int distractedCount;
    private final int driveType;
    private final int duration;
    private final long endTime;
    private final int hardBrakingCount;
    private final int rapidAccelerationCount;
    private final int score;
    private final int speedingCount;
    private final long startTime;
    private final Double topSpeed;
    private final String tripId;
    private final String userId;
    private final int userMode;
    private final int userTag;
    private SdkInfo sdk;
    private List<DriveEvent> events;
    List<Location> waypoints;

    /**
     * Arguments are assigned in order with no validation or copying. The events and waypoints
     * lists are kept by reference, so later changes to the caller's lists show through getEvents
     * and getWaypoints.
     */
    public Trip(Double averageSpeed, int crashCount, Double distance, int distractedCount, int driveType, int duration, long endTime, int hardBrakingCount, int rapidAccelerationCount, int score, int speedingCount, long startTime, Double topSpeed, String tripId, String userId, int userMode, int userTag, SdkInfo sdk, List<DriveEvent> events, List<Location> waypoints) {
      this.averageSpeed = averageSpeed;
      this.crashCount = crashCount;
      this.distance = distance;
      this.distractedCount = distractedCount;
      this.driveType = driveType;
      this.duration = duration;
      this.endTime = endTime;
      this.hardBrakingCount = hardBrakingCount;
      this.rapidAccelerationCount = rapidAccelerationCount;
      this.score = score;
      this.speedingCount = speedingCount;
      this.startTime = startTime;
      this.topSpeed = topSpeed;
      this.tripId = tripId;
      this.userId = userId;
      this.userMode = userMode;
      this.userTag = userTag;
      this.sdk = sdk;
      this.events = events;
      this.waypoints = waypoints;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it into a double on the caller's side
     * would then throw NullPointerException.
     */
    public Double getAverageSpeed() {
      return averageSpeed;
    }

    public int getCrashCount() {
      return crashCount;
    }

    public Double getDistance() {
      return distance;
    }

    public int getDistractedCount() {
      return distractedCount;
    }

    public int getDriveType() {
      return driveType;
    }

    public int getDuration() {
      return duration;
    }

    public long getEndTime() {
      return endTime;
    }

    public int getHardBrakingCount() {
      return hardBrakingCount;
    }

    public int getRapidAccelerationCount() {
      return rapidAccelerationCount;
    }

    public int getScore() {
      return score;
    }

    public int getSpeedingCount() {
      return speedingCount;
    }

    public long getStartTime() {
      return startTime;
    }

    public Double getTopSpeed() {
      return topSpeed;
    }

    public String getTripId() {
      return tripId;
    }

    public String getUserId() {
      return userId;
    }

    public int getUserMode() {
      return userMode;
    }

    public int getUserTag() {
      return userTag;
    }

    public SdkInfo getSdk() {
      return sdk;
    }

    public List<DriveEvent> getEvents() {
      return events;
    }

    /**
     * Returns the stored list itself, not a copy, and it is null if null was passed in.
     */
    public List<Location> getWaypoints() {
      return waypoints;
    }

    @Override
    public String toString() {
      // Concatenation calls toString on sdk, on each event and on each waypoint, so the output
      // grows with the list sizes; null parts print as "null" instead of throwing.
      return "Trip{" +
        "averageSpeed=" + averageSpeed +
        ", crashCount=" + crashCount +
        ", distance=" + distance +
        ", distractedCount=" + distractedCount +
        ", driveType=" + driveType +
        ", duration=" + duration +
        ", endTime=" + endTime +
        ", hardBrakingCount=" + hardBrakingCount +
        ", rapidAccelerationCount=" + rapidAccelerationCount +
        ", score=" + score +
        ", speedingCount=" + speedingCount +
        ", startTime=" + startTime +
        ", topSpeed=" + topSpeed +
        ", tripId='" + tripId + '\'' +
        ", userId='" + userId + '\'' +
        ", userMode=" + userMode +
        ", userTag=" + userTag +
        ", sdk=" + sdk +
        ", events=" + events +
        ", waypoints=" + waypoints +
        '}';
    }
  }

  /**
   * Pairs vendor and version strings for the SDK attached to a trip; both are stored as given and
   * may be null.
   */
  public static class SdkInfo {
    private final String sdkVendor;
    private final String sdkVersion;

    public SdkInfo(String sdkVendor, String sdkVersion) {
      this.sdkVendor = sdkVendor;
      this.sdkVersion = sdkVersion;

    }

    public String getSdkVendor() {
      return sdkVendor;
    }

    public String getSdkVersion() {
      return sdkVersion;
    }

    @Override
    public String toString() {
      return "SdkInfo{" +
        "sdkVendor='" + sdkVendor + '\'' +
        ", sdkVersion='" + sdkVersion + '\'' +
        '}';
    }
  }

  /**
   * One event within a trip. It repeats tripId and userId, so it can be matched to its trip and
   * user without the parent Trip, and it carries its own Location.
   */
  public static class DriveEvent {
    private final Double averageSpeed;
    private final Double distance;
    private final String eventId;
    private final long eventTime;
    /**
     * The event kind is free text, not an enum, so any string the source supplies is kept
     * unchanged.
     */
    private final String eventType;
    private final Double speed;
    private final Double topSpeed;
    private final String tripId;
    private final String userId;
    private final Location location;

    public DriveEvent(Double averageSpeed, Double distance, String eventId, long eventTime, String eventType, Double speed, Double topSpeed, String tripId, String userId, Location location) {
      this.averageSpeed = averageSpeed;
      this.distance = distance;
      this.eventId = eventId;
      this.eventTime = eventTime;
      this.eventType = eventType;
      this.speed = speed;
      this.topSpeed = topSpeed;
      this.tripId = tripId;
      this.userId = userId;
      this.location = location;
    }

    public Double getAverageSpeed() {
      return averageSpeed;
    }

    public Double getDistance() {
      return distance;
    }

    public String getEventId() {
      return eventId;
    }

    public long getEventTime() {
      return eventTime;
    }

    public String getEventType() {
      return eventType;
    }

    public Double getSpeed() {
      return speed;
    }

    public Double getTopSpeed() {
      return topSpeed;
    }

    public String getTripId() {
      return tripId;
    }

    public String getUserId() {
      return userId;
    }

    public Location getLocation() {
      return location;
    }

    @Override
    public String toString() {
      return "DriveEvent{" +
        "averageSpeed=" + averageSpeed +
        ", distance=" + distance +
        ", eventId='" + eventId + '\'' +
        ", eventTime=" + eventTime +
        ", eventType='" + eventType + '\'' +
        ", speed=" + speed +
        ", topSpeed=" + topSpeed +
        ", tripId='" + tripId + '\'' +
        ", userId='" + userId + '\'' +
        ", location=" + location +
        '}';
    }
  }

  /**
   * A point with accuracy, latitude and longitude as boxed Double, used both for event positions
   * and for trip waypoints; any component may be null.
   */
  public static class Location {
    private final Double accuracy;
    private final Double lat;
    private final Double lon;

    public Location(Double accuracy, Double lat, Double lon) {
      this.accuracy = accuracy;
      this.lat = lat;
      this.lon = lon;

    }

    public Double getAccuracy() {
      return accuracy;
    }

    public Double getLat() {
      return lat;
    }

    public Double getLon() {
      return lon;
    }

    @Override
    public String toString() {
      return "Location{" +
        "accuracy=" + accuracy +
        ", lat=" + lat +
        ", lon=" + lon +
        '}';
    }
  }
}
