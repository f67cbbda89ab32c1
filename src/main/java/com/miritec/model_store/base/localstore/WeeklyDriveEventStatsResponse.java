/*
 * Holds the parsed result of a weekly drive-event statistics request as a list of per-trip
 * records. The outer object only wraps that list. TripStats is a value type whose fields are set
 * only through its constructor and read through getters. Both classes print every field in
 * toString() for logging.
 */
package com.miritec.model_store.base.localstore;

import java.util.List;

/**
 * A data model object for receiving data from the weekly drive event stats API.
 */
public class WeeklyDriveEventStatsResponse {

    /**
     * Stored as passed, possibly null, and getTrips returns this same reference rather than a
     * copy.
     */
    private List<TripStats> trips;

    public WeeklyDriveEventStatsResponse(List<TripStats> trips) {
        this.trips = trips;
    }

    public List<TripStats> getTrips() {
        return trips;
    }

    /**
     * Relies on List.toString, which calls TripStats.toString for each element.
     */
    @Override
    public String toString() {
        return "WeeklyDriveEventStatsResponse{" +
                "trips=" + trips +
                '}';
    }

    /**
     * No units or ranges are checked; each value is stored exactly as passed.
     */
    public static class TripStats {

        private final double averageSpeed;
        private final int crashCount;
        private final double distance;
        private final int distractedCount;
        private final int driveType;
        private final int duration;
        private final long endTime;
        private final int hardBrakingCount;
        private final int rapidAccelerationCount;
        private final int score;
        private final int speedingCount;
        private final long startTime;
        private final double topSpeed;
        private final String tripId;
        private final String userId;
        /**
         * Unlike the other fields these are not final, though nothing here reassigns them after
         * construction.
         */
        private int userMode;
        private int userTag;

        /**
         * Takes all seventeen values by position, so callers must follow this exact order.
         * Neighbouring parameters share types, such as the int counts or the doubles for speed and
         * distance, so swapping them still compiles.
         */
        public TripStats(double averageSpeed, int crashCount, double distance, int distractedCount, int driveType, int duration, long endTime, int hardBrakingCount, int rapidAccelerationCount, int score, int speedingCount, long startTime, double topSpeed, String tripId, String userId, int userMode, int userTag) {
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
        }

        public double getAverageSpeed() {
            return averageSpeed;
        }

        public int getCrashCount() {
            return crashCount;
        }

        public double getDistance() {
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

        public double getTopSpeed() {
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

        /**
         * The two string ids are wrapped in quotes, so an empty id prints as tripId='' and a null
         * one as tripId='null'.
         */
        @Override
        public String toString() {
            return "TripStats{" +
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
                    '}';
        }
    }
}
