/*
 * Holds one week of driving statistics as plain values: a list of per-day records, the user they
 * belong to and a weekly summary. Each part is set once through a constructor and read back
 * through getters. The three nested static classes hold data only, apart from toString. Nothing
 * here derives the weekly figures from the daily ones, so the two can disagree if they are
 * supplied that way. The API interface returns this type from its weekly drive-report endpoints,
 * so Retrofit's response converter also fills it in.
 */
package com.miritec.model_store.base.localstore;

import java.util.List;

public class WeeklyDrivingStatsResponse {

    /**
     * Unlike user and week, this field is not final. The constructor stores the caller's list
     * reference as is, so later changes to that list show through getDaily and toString.
     */
    private List<DailyStats> daily;
    private final User user;
    private final WeeklyStats week;

    /**
     * No argument is checked, so any of the three may be null; toString then prints "null" for
     * that part rather than failing.
     */
    public WeeklyDrivingStatsResponse(final List<DailyStats> daily, final User user, final WeeklyStats week) {
        this.daily = daily;
        this.user = user;
        this.week = week;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that modifies it changes this
     * object's state.
     */
    public List<DailyStats> getDaily() {
        return daily;
    }

    public User getUser() {
        return user;
    }

    public WeeklyStats getWeek() {
        return week;
    }

    /**
     * Nested values print through their own toString. For daily, List.toString wraps the
     * DailyStats strings in brackets separated by commas, for example
     * daily=[DailyStats{date='...', ...}, DailyStats{...}].
     */
    @Override
    public String toString() {
        return "WeeklyDrivingStatsResponse{" +
                "daily=" + daily +
                ", user=" + user +
                ", week=" + week +
                '}';
    }

    /**
     * Carries only the user id and has no getter, so outside this class the id is visible only
     * through toString.
     */
    public static class User {

        private final String user_id;

        public User(final String user_id) {
            this.user_id = user_id;
        }

        @Override
        public String toString() {
            // For example, new User("u1") prints as User{user_id='u1'}, and a null id prints as
            // User{user_id='null'}, because null is concatenated inside the quotes.
            return "User{" +
                    "user_id='" + user_id + '\'' +
                    '}';
        }
    }

    /**
     * One day's record. The date stays a String exactly as supplied, with no parsing or format
     * check, so any ordering or grouping by day is left to the caller.
     */
    public static class DailyStats {

        private final String date;
        /**
         * Boxed, so it may be null, unlike the int counters, which cannot be. Unboxing a null
         * distance, for instance in arithmetic, throws NullPointerException.
         */
        private final Double distance;
        private final int distractedCount;
        private final int duration;
        private final int hardBrakingCount;
        private final int rapidAccelerationCount;
        private final int speedingCount;
        private final int trips;

        public DailyStats(final String date,
                          final Double distance,
                          final int distractedCount,
                          final int duration,
                          final int hardBrakingCount,
                          final int rapidAccelerationCount,
                          final int speedingCount,
                          final int trips) {
            this.date = date;
            this.distance = distance;
            this.distractedCount = distractedCount;
            this.duration = duration;
            this.hardBrakingCount = hardBrakingCount;
            this.rapidAccelerationCount = rapidAccelerationCount;
            this.speedingCount = speedingCount;
            this.trips = trips;
        }

        public String getDate() {
            return date;
        }

        public Double getDistance() {
            return distance;
        }

        public int getDistractedCount() {
            return distractedCount;
        }

        public int getDuration() {
            return duration;
        }

        public int getHardBrakingCount() {
            return hardBrakingCount;
        }

        public int getRapidAccelerationCount() {
            return rapidAccelerationCount;
        }

        public int getSpeedingCount() {
            return speedingCount;
        }

        public int getTrips() {
            return trips;
        }

        @Override
        public String toString() {
            return "DailyStats{" +
                    "date='" + date + '\'' +
                    ", distance=" + distance +
                    ", distractedCount=" + distractedCount +
                    ", duration=" + duration +
                    ", hardBrakingCount=" + hardBrakingCount +
                    ", rapidAccelerationCount=" + rapidAccelerationCount +
                    ", speedingCount=" + speedingCount +
                    ", trips=" + trips +
                    '}';
        }
    }

    /**
     * Weekly summary with the same counters as DailyStats but no date, and topSpeed and totalTrips
     * in place of trips. It is stored independently, not computed from the daily list.
     */
    public static class WeeklyStats {

        private final Double distance;
        private final int distractedCount;
        private final int duration;
        private final int hardBrakingCount;
        private final int rapidAccelerationCount;
        private final int speedingCount;
        /**
         * Boxed like distance, so a missing top speed can be null and must be checked before
         * unboxing.
         */
        private final Double topSpeed;
        private final int totalTrips;

        public WeeklyStats(final Double distance,
                           final int distractedCount,
                           final int duration,
                           final int hardBrakingCount,
                           final int rapidAccelerationCount,
                           final int speedingCount,
                           final Double topSpeed,
                           final int totalTrips) {
            this.distance = distance;
            this.distractedCount = distractedCount;
            this.duration = duration;
            this.hardBrakingCount = hardBrakingCount;
            this.rapidAccelerationCount = rapidAccelerationCount;
            this.speedingCount = speedingCount;
            this.topSpeed = topSpeed;
            this.totalTrips = totalTrips;
        }

        public Double getDistance() {
            return distance;
        }

        public int getDistractedCount() {
            return distractedCount;
        }

        public int getDuration() {
            return duration;
        }

        public int getHardBrakingCount() {
            return hardBrakingCount;
        }

        public int getRapidAccelerationCount() {
            return rapidAccelerationCount;
        }

        public int getSpeedingCount() {
            return speedingCount;
        }

        public Double getTopSpeed() {
            return topSpeed;
        }

        public int getTotalTrips() {
            return totalTrips;
        }

        @Override
        public String toString() {
            // Unlike User and DailyStats, this output quotes no field, since every field is
            // numeric; a null distance or topSpeed prints as null.
            return "WeeklyStats{" +
                    "distance=" + distance +
                    ", distractedCount=" + distractedCount +
                    ", duration=" + duration +
                    ", hardBrakingCount=" + hardBrakingCount +
                    ", rapidAccelerationCount=" + rapidAccelerationCount +
                    ", speedingCount=" + speedingCount +
                    ", topSpeed=" + topSpeed +
                    ", totalTrips=" + totalTrips +
                    '}';
        }
    }
}
