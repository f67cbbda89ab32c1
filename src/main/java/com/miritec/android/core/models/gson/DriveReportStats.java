/*
 * Gson model of a driving report holding per-day statistics, one weekly summary and the user id,
 * with Lombok @Data generating accessors, equals, hashCode and toString for the outer and each
 * nested class.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lombok.Data;

@Data
public class DriveReportStats {

	public static final String DATE_FORMAT = "yyyyMMdd";

	@SerializedName("daily")
	private ArrayList<DailyStats> dailyStatsList;

	@SerializedName("week")
	private WeekStats weekStats;

	@SerializedName("user")
	private UserInfo userInfo;

	@Data
	public static class DailyStats {

		public static final int TRIPS_DATA_UNAVAILABLE = -1;

		private String date;
		/**
		 * Boxed Double, so distance stays null when the JSON omits it, whereas the int counters
		 * below fall back to 0.
		 */
		private Double distance;
		private int trips;
		private int duration;
		private int distractedCount;
		private int hardBrakingCount;
		private int rapidAccelerationCount;
		private int speedingCount;
	}

	@Data
	public static class WeekStats {
		private Double distance;
		private Double topSpeed;
		private int excessSpeedTrips;
		private int totalTrips;
	}

	@Data
	public static class UserInfo {
		private String userId;
	}
}
