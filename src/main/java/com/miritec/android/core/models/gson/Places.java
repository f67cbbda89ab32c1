/*
 * Holds an ordered list of places that can be iterated directly and passed between Android
 * components as a Parcelable. Lookup, removal and replacement match on place id with linear scans,
 * so each id is expected at most once. addOrUpdate keeps that by replacing in place, while add
 * appends without checking. The copy constructor copies each place through Place's copy
 * constructor, so the copy shares no Place objects with the source.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Places implements Parcelable, Iterable<Place> {

	/** Base URL for places. */
	public static final String BASE_URL = "https://android.service.example/v3/circles/%s/places";

	private List<Place> places;
	
	public Places() {
		this.places = new ArrayList<Place>();
	}
	
	public Places(Places originalPlaces) {
		this.places = new ArrayList<Place>();
		for (Place currentPlace: originalPlaces)
			places.add(new Place(currentPlace));
	}
	
	/**
	 * Order does not matter: sizes must match, then every place here must be found by id in the
	 * other list and compare equal. So [A, B] against [B, A] is true. If the other list repeats an
	 * id, only its first match is compared.
	 */
	public boolean equals(Places anotherPlaces) {
		if (this == anotherPlaces)
			return true;
		if (anotherPlaces == null || this.size() != anotherPlaces.size())
			return false;
		for (Place currentPlace: this) {
			Place anotherPlace = anotherPlaces.getById(currentPlace.id);
			if (anotherPlace == null || !currentPlace.equals(anotherPlace))
				return false;
		}
		return true;
	}
	
	public void add(Place place) {
		places.add(place);
	}
	
	public int size() {
		return places.size();
	}
	
	public Place get(int index) {
		return places.get(index);
	}
	
	/**
	 * Null or empty ids and unknown ids give null; with repeated ids the first match wins.
	 */
	public Place getById(String id) {
		Place result = null;
		if (!TextUtils.isEmpty(id)) {
			for (Place currentPlace: places) {
				if (id.equals(currentPlace.id)) {
					result = currentPlace;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Removes only the first place with this id and does nothing if none matches. Going through
	 * the iterator lets it remove while looping. Every stored place needs a non-null id here.
	 */
	public void remove(String id) {
		for (Iterator<Place> iterator = this.iterator(); iterator.hasNext(); ) {
			Place currentPlace = iterator.next();
			if (currentPlace.id.equals(id)) {
				iterator.remove();
				break;
			}
		}
	}
	
	/**
	 * A match is replaced at the same index, so order is kept; otherwise the place is appended at
	 * the end.
	 */
	public void addOrUpdate(Place newPlaceToSet) {
		boolean success = false;
		String id = newPlaceToSet.id;
		for (int i=0; i<this.size(); i++) {
			Place currentPlace = this.get(i);
			if (currentPlace.id.equals(id)) {
				this.places.set(i, newPlaceToSet);
				success = true;
				break;
			}
		}
		if (!success)
			this.add(newPlaceToSet);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
	    out.writeTypedList(places);
	}
	
	public static final Parcelable.Creator<Places> CREATOR = new Parcelable.Creator<Places>() {
		
		public Places createFromParcel(Parcel in) {
			return new Places(in);
		}

		public Places[] newArray(int size) {
		    return new Places[size];
		}
	};

	/**
	 * Reads the list that writeToParcel wrote, building each item with Place.CREATOR.
	 */
	public Places(Parcel in) {
		places = new ArrayList<Place>();
	    in.readTypedList(places, Place.CREATOR);
	}

	@Override
	public Iterator<Place> iterator() {
		return places.iterator();
	}

}
