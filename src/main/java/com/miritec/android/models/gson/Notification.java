package com.miritec.android.models.gson;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification of the circle's notification center: what happened (type: a push type code, e.g.
 * "ch" for a check-in), to whom (memberId), its text, and when (created, seconds). groupId groups
 * the notifications of one subject.
 */
public class Notification implements Parcelable {
    public String id;
    public String circleId;
    public String type;
    public String groupId;
    public String memberId;
    public String message;
    public long created;

    public Notification() {
    }

    public Notification(Notification other) {
        id = other.id;
        circleId = other.circleId;
        type = other.type;
        groupId = other.groupId;
        memberId = other.memberId;
        message = other.message;
        created = other.created;
    }

    /** A row of NotificationDatabase. */
    public Notification(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("id"));
        circleId = cursor.getString(cursor.getColumnIndex("circleId"));
        type = getType(cursor);
        groupId = getGroupId(cursor);
        memberId = cursor.getString(cursor.getColumnIndex("memberId"));
        message = cursor.getString(cursor.getColumnIndex("message"));
        created = cursor.getLong(cursor.getColumnIndex("created"));
    }

    public static String getGroupId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("groupId"));
    }

    public static String getType(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("type"));
    }

    protected Notification(Parcel in) {
        id = in.readString();
        circleId = in.readString();
        type = in.readString();
        groupId = in.readString();
        memberId = in.readString();
        message = in.readString();
        created = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(circleId);
        out.writeString(type);
        out.writeString(groupId);
        out.writeString(memberId);
        out.writeString(message);
        out.writeLong(created);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
