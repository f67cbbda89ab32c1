/*
 * Turns per-member, per-place alert flags (on arrival, on leaving) into database rows, and reads
 * single rows back. toContentValuesArray walks each member, then each of that member's alerts, and
 * builds one row per usable alert through toContentValues, stamping it with the circle id.
 * AlertSettings.fromCursor reads the same column names back, so names written here and names read
 * there must stay in step.
 */
package com.miritec.android.core.models.gson;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaceAlertSettings {
	
	public List<MemberAlerts> members;
	
	/**
	 * Builds one row keyed by circle, member and place. When placeType is null the row carries no
	 * place_type value at all, and fromCursor then only sets a type if the column is present in
	 * the cursor.
	 */
	public static ContentValues toContentValues(String circleId, String memberId, AlertSettings alertSettings) {
		ContentValues values = new ContentValues();
		values.put("circle_id", circleId);
		values.put("member_id", memberId);
		values.put("place_id", alertSettings.placeId);
		values.put("place_name", alertSettings.placeName);
		if (alertSettings.placeType != null)
			values.put("place_type", alertSettings.placeType.id);
		values.put("arrives", alertSettings.arrives);
		values.put("leaves", alertSettings.leaves);
		return values;
	}
	
	/**
	 * Returns null when circleId is null or empty, but an empty array when the id is present and
	 * nothing qualifies, for example when members is null, so callers must tell the two apart.
	 */
	public ContentValues[] toContentValuesArray(String circleId) {
		ContentValues[] result = null;
		if (!TextUtils.isEmpty(circleId)) {
			ArrayList<ContentValues> tempResult = new ArrayList<ContentValues>();
			if (this.members != null) {
				for (MemberAlerts memberAlerts: this.members) {
					if (memberAlerts != null) {
						if (!TextUtils.isEmpty(memberAlerts.memberId) && memberAlerts.alerts != null) {
							for (AlertSettings alertSettings: memberAlerts.alerts) {
								// An alert is kept only with both a place id and a place name.
								// Member "m1" with alerts {p1, "Home"} and {p2, ""} yields a
								// single row for p1.
								if (alertSettings != null && !TextUtils.isEmpty(alertSettings.placeId) && !TextUtils.isEmpty(alertSettings.placeName))
									tempResult.add(toContentValues(circleId, memberAlerts.memberId, alertSettings));
							}
						}
					}
				}
			}
			result = tempResult.toArray(new ContentValues[tempResult.size()]);
		}
		return result;
	}

	public static class MemberAlerts {
		public String memberId;
		public List<AlertSettings> alerts;
	}
	
	public static class AlertSettings {
		public String placeId;
		public String placeName;
		public Place.Type placeType;
		public boolean arrives;
		public boolean leaves;
		
		/**
		 * Each column is read only when the cursor has it, since getColumnIndex returns -1
		 * otherwise. Missing columns leave the defaults: null strings and type, false flags.
		 */
		public static AlertSettings fromCursor(Cursor cursor) {
			AlertSettings alertSettings = new AlertSettings();
			
			int columnIndex = cursor.getColumnIndex("place_id");
			if (columnIndex != -1)
				alertSettings.placeId = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex("place_name");
			if (columnIndex != -1)
				alertSettings.placeName = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex("place_type");
			if (columnIndex != -1)
				alertSettings.placeType = Place.Type.fromId(cursor.getInt(columnIndex));
			columnIndex = cursor.getColumnIndex("arrives");
			if (columnIndex != -1)
				alertSettings.arrives = cursor.getInt(columnIndex) == 1;
			columnIndex = cursor.getColumnIndex("leaves");
			if (columnIndex != -1)
				alertSettings.leaves = cursor.getInt(columnIndex) == 1;
			
			return alertSettings;
		}
	}
}
