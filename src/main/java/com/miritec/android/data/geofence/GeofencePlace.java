/*
 * A place on the map, with an id, a name, a radius, an owner, a type and the location inherited
 * from MapLocation, that can travel through a Parcel and be compared field by field. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them: placeId, name,
 * location, radius, ownerUserId, then the place type as its ordinal.
 */
package com.miritec.android.data.geofence;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.utils.DensityUtils;

public class GeofencePlace extends MapLocation implements Parcelable {

	// unique id across all places
	public String placeId = "";

	// name for this place
	public String name = "";
	// radius of the place
	public float radius = 0;

	// owner of the place
	public String ownerUserId = "";

	/**
	 * Starts as OTHER, so places built with the five-argument constructor keep OTHER until
	 * setPlaceType is called.
	 */
	public PlaceType placeType = PlaceType.OTHER;

	public GeofencePlace() {
		super();
	}

	/**
	 * Reads in the same order writeToParcel writes; any change to one side must be matched on the
	 * other.
	 */
	public GeofencePlace(Parcel in) {
		super();
		placeId = in.readString();
		name = in.readString();
		location = in.readParcelable(Location.class.getClassLoader());
		radius = in.readFloat();
		ownerUserId = in.readString();
		// Turns the written ordinal back into a type by hand, so these cases must follow
		// PlaceType's declaration order. Any unknown number, as well as 5, falls back to OTHER.
		switch(in.readInt()) {
		case 0:
			placeType = PlaceType.HOME;
			break;
		case 1:
			placeType = PlaceType.SCHOOL;
			break;
		case 2:
			placeType = PlaceType.WORK;
			break;
		case 3:
			placeType = PlaceType.SHOP;
			break;
		case 4:
			placeType = PlaceType.PLAY;
			break;
		case 5:
		default:
			placeType = PlaceType.OTHER;
		}
	}

	public GeofencePlace(String placeId, String name, Location location,
			float radius, String ownerUserId) {
		super();
		this.placeId = placeId;

		this.name = name;
		this.location = location;
		this.radius = radius;
		this.ownerUserId = ownerUserId;
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public String getName() {
		return name;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public String getOwnerUserId() {
		return ownerUserId;
	}

	public PlaceType getPlaceType() {
		return placeType;
	}

	public void setPlaceType(PlaceType placeType) {
		this.placeType = placeType;
	}

	/** Where the place is, on the map add-on's map; null without a location. */
	public GeoPoint getGeoPoint() {
		// Converts degrees to integer microdegrees, cutting off toward zero: a latitude of 37.5
		// becomes 37500000.
		return location == null ? null : new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(placeId);
		out.writeString(name);
		out.writeParcelable(location, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

		out.writeFloat(radius);
		out.writeString(ownerUserId);
		out.writeInt(placeType.ordinal());
	}

	public static final Parcelable.Creator CREATOR = new GeofencePlaceCreator();

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof GeofencePlace))
			return false;

		GeofencePlace other = (GeofencePlace) obj;

		// Equal only when all six persisted fields match under DensityUtils.isEqual.
		if (!DensityUtils.isEqual(other.placeId, placeId)
				|| !DensityUtils.isEqual(other.name, name)
				|| !DensityUtils.isEqual(other.location, location)
				|| !DensityUtils.isEqual(other.radius, radius)
				|| !DensityUtils.isEqual(other.ownerUserId, ownerUserId)
				|| !DensityUtils.isEqual(other.placeType, placeType)) {
			return false;
		}

		return true;


	}

	@Override
	public String toString() {
		// Leaves out the location.
		return "GeofencePlace [pid=" + placeId + ", name=" + name + ", radius="
				+ radius + ", ownerUserId=" + ownerUserId + ", placeType=" + placeType + "]";
	}

}
