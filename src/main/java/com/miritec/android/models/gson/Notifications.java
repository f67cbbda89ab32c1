/*
 * Holds an ordered list of notifications that can be copied, merged and parcelled; Gson fills it
 * from a "notifications" array. Copy constructors, prepend and append copy each item through
 * Notification's copy constructor, so merged lists share no Notification objects with their
 * source.
 */
package com.miritec.android.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Notifications implements Parcelable, Cloneable {

	/** Base URL for notifications. */
	public static final String BASE_URL = "https://android.service.example/v3/notifications/circles/%s";

	@SerializedName("notifications")
	private final ArrayList<Notification> mNotifications;

	public Notifications() {
		mNotifications = new ArrayList<Notification>();
	}

	public Notifications(Notifications other) {
		mNotifications = new ArrayList<Notification>(other.mNotifications.size());
		for (Notification notification : other.mNotifications) {
			mNotifications.add(new Notification(notification));
		}
	}

	public Notifications(List<Notification> other) {
		mNotifications = new ArrayList<Notification>(other.size());
		for (Notification notification : other) {
			mNotifications.add(new Notification(notification));
		}
	}
	
	/**
	 * The other list's items are copied and inserted at the front in their own order: [C] after
	 * prepending [A, B] is [A, B, C].
	 */
	public void prepend(Notifications newNotifications) {
		mNotifications.addAll(0, newNotifications.clone().getNotificationList());
	}

	public void append(Notifications newNotifications) {
		mNotifications.addAll(newNotifications.clone().getNotificationList());
	}
	
	@Override
	public Notifications clone() {
		return new Notifications(this);
	}

	public List<Notification> getNotificationList() {
		// An empty list gives a fresh empty list. Otherwise the live internal list is returned, so
		// changes to it only reach this object when it had items.
		return (mNotifications == null || mNotifications.size() == 0) ? new ArrayList<Notification>(0) : mNotifications;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeList(mNotifications);
	}

	public static final Parcelable.Creator<Notifications> CREATOR = new Parcelable.Creator<Notifications>() {
		@SuppressWarnings("rawtypes")
		public Notifications createFromParcel(Parcel in) {
			return new Notifications(in);
		}

		public Notifications[] newArray(int size) {
			return new Notifications[size];
		}
	};

	@SuppressWarnings("unchecked")
	public Notifications(Parcel in) {
		// Reads the list written by writeList in writeToParcel, using Notification's class loader
		// to rebuild each item.
		mNotifications = in.readArrayList(Notification.class.getClassLoader());
	}



}
