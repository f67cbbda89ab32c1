/*
 * Holds a named circular area, given as a centre latitude and longitude plus a radius, together
 * with an alert string. The no-argument constructor sets both coordinates to INVALID_VALUE, so
 * isLocationValid reports false until setLatLong supplies real values. getTransitionAlert and
 * setTransitionAlert convert the alert string to and from an int code. equals and hashCode both
 * use all five fields.
 */
package com.miritec.android.models.gson;

public class ReminderLocation {

	public static final String	JSON_VALUE_ARRIVING	= "arriving";
	public static final String	JSON_VALUE_LEAVING	= "leaving";

	/**
	 * This value lies outside both coordinate ranges checked by isLocationValid, so it marks a
	 * coordinate as unset.
	 */
	public static final double	INVALID_VALUE		= 999.0;

	private String				name;
	private double				latitude;
	private double				longitude;
	private double				radius;
	private String				alert;

	public ReminderLocation() {
		latitude = INVALID_VALUE;
		longitude = INVALID_VALUE;
		radius = 500.0;
	}

	public ReminderLocation(String name, double latitude, double longitude, double radius, String alert) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.alert = alert;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}

		if (!(o instanceof ReminderLocation)) {
			return false;
		}

		ReminderLocation loc = (ReminderLocation) o;

		// A null name or alert equals only null, and latitude, longitude and radius must match
		// exactly.
		return (name == null ? loc.name == null : name.equals(loc.name)) && latitude == loc.latitude && longitude == loc.longitude && radius == loc.radius && (alert == null ? loc.alert == null : alert.equals(loc.alert));
	}

	public String getAlert() {
		return alert;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public double getRadius() {
		return radius;
	}

	/**
	 * A null alert gives 0 and "leaving" gives 2. Any other non-null string, including "arriving",
	 * gives 1.
	 */
	public int getTransitionAlert() {
		int transitionAlert = 0;
		if (alert != null) {
			if (alert.equals(JSON_VALUE_LEAVING)) {
				transitionAlert = 2;
			} else {
				transitionAlert = 1;
			}
		}
		return transitionAlert;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (name == null ? 0 : name.hashCode());
		// Each double is folded to an int by XOR-ing the high and low halves of its bit pattern,
		// so values that equals treats as the same hash the same.
		long _latf = Double.doubleToLongBits(latitude);
		result = 31 * result + (int) (_latf ^ (_latf >>> 32));
		long _lonf = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (_lonf ^ (_lonf >>> 32));
		long _radf = Double.doubleToLongBits(radius);
		result = 31 * result + (int) (_radf ^ (_radf >>> 32));
		result = 31 * result + (alert == null ? 0 : alert.hashCode());
		return result;
	}

	public boolean isLocationValid() {
		// The latitude range includes both ends, but the longitude range does not include +180. So
		// -180.0 is valid and 180.0 is not.
		return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude < 180.0;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public void setLatLong(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * Only 1 and 2 change the alert. Any other value, including 0, leaves the current alert
	 * unchanged, so this method cannot clear it.
	 */
	public void setTransitionAlert(int transitionAlert) {
		if (transitionAlert == 1) {
			alert = JSON_VALUE_ARRIVING;
		} else if (transitionAlert == 2) {
			alert = JSON_VALUE_LEAVING;
		}
	}

	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();
		sb.append("{name: ").append(name);
		sb.append(", loc: {").append(latitude).append(", ").append(longitude).append("}");
		sb.append(", radius: ").append(radius);
		sb.append(" alert: ").append(alert);
		sb.append("}");
		return sb.toString();
	}

}
