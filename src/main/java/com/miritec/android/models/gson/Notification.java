/*
 * Holds one notification as plain public fields and moves it between a database cursor, a Parcel
 * and a copy. Rows read from a cursor get no deep-link fields, while parcels carry all nine
 * fields. The Builder makes new local notifications with a fresh random id and the current time in
 * seconds.
 */
package com.miritec.android.models.gson;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.models.PushNotificationType;

import java.util.UUID;

/**
 * A notification of the circle's notification center: what happened (type: a push type code, e.g.
 * "ch" for a check-in), to whom (memberId), its text, and when (created, seconds). groupId groups
 * the notifications of one subject. A type without a code (a nudge) is stored by its name; a nudge
 * also carries the deep link its action opens.
 */
public class Notification implements Parcelable {
    public String id;
    public String circleId;
    public String type;
    public String groupId;
    public String memberId;
    public String message;
    /**
     * Seconds, not milliseconds, as Builder.build stores it.
     */
    public long created;
    public String deepLinkAction;
    public String deepLinkActionCopy;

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
        deepLinkAction = other.deepLinkAction;
        deepLinkActionCopy = other.deepLinkActionCopy;
    }

    /** A row of NotificationDatabase. */
    public Notification(Cursor cursor) {
        // The cursor must be on a row that has these columns. The deep-link fields are not read
        // and stay null.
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

    /**
     * Reads in exactly the order writeToParcel writes. A field added to one must be added at the
     * same place in the other.
     */
    protected Notification(Parcel in) {
        id = in.readString();
        circleId = in.readString();
        type = in.readString();
        groupId = in.readString();
        memberId = in.readString();
        message = in.readString();
        created = in.readLong();
        deepLinkAction = in.readString();
        deepLinkActionCopy = in.readString();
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
        out.writeString(deepLinkAction);
        out.writeString(deepLinkActionCopy);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so there are no content flags.
        return 0;
    }

    /**
     * Android needs this static field to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /** A notification made on this device, new now. */
    public static class Builder {
        private final Notification notification = new Notification();

        public Builder setCircle(String circleId) {
            notification.circleId = circleId;
            return this;
        }

        public Builder setType(PushNotificationType type) {
            // Stores the enum constant's name rather than a push type code.
            notification.type = type.name();
            return this;
        }

        public Builder setExtraMessage(String message) {
            notification.message = message;
            return this;
        }

        public Builder setExtraDeepLinkAction(String action, String actionCopy) {
            notification.deepLinkAction = action;
            notification.deepLinkActionCopy = actionCopy;
            return this;
        }

        /**
         * Each call gives a new id and a new time, e.g. 12,345,678 ms becomes 12,345 seconds.
         * groupId and memberId are never set by the Builder and stay null.
         */
        public Notification build() {
            notification.id = UUID.randomUUID().toString();
            notification.created = System.currentTimeMillis() / 1000;
            // A copy, so later setter calls on this Builder leave the returned notification
            // unchanged.
            return new Notification(notification);
        }
    }
}
