/*
 * Holds one push's fields as final strings set once in the constructor, with plain getters for
 * each. The two type strings are kept raw and parsed into PushNotificationType only when a typed
 * getter is called, so the raw type text stays available through getTypeString.
 */
package com.miritec.android.push;

import com.miritec.android.models.PushNotificationType;

/**
 * One push as it came (the payload's h, m, t, n, c, g, u and e fields): its header and text, its
 * type and the type of what it is about (secondary), the circle, the group, the subject (a member,
 * a reminder, a list ... as the type says) and an extra.
 */
public class PushNotificationMessage {
    private final String header;
    private final String message;
    private final String typeString;
    private final String secondaryTypeString;
    private final String circleId;
    private final String groupId;
    private final String userId;
    private final String pushExtra;

    /**
     * No argument is checked; any of them may be null, and the getters return them unchanged.
     */
    public PushNotificationMessage(String header, String message, String typeString, String secondaryTypeString,
            String circleId, String groupId, String userId, String pushExtra) {
        this.header = header;
        this.message = message;
        this.typeString = typeString;
        this.secondaryTypeString = secondaryTypeString;
        this.circleId = circleId;
        this.groupId = groupId;
        this.userId = userId;
        this.pushExtra = pushExtra;
    }

    public String getHeader() {
        return header;
    }

    public String getMessage() {
        return message;
    }

    public PushNotificationType getType() {
        // Parsed anew on every call; nothing is cached.
        return PushNotificationType.fromString(typeString);
    }

    /** The type of what a message push is about; that of the push itself when none is given. */
    public PushNotificationType getSecondaryType() {
        // e.g. a push without a secondary string returns getType() here, so both getters agree; an
        // empty string is not null and is still parsed on its own.
        return secondaryTypeString != null ? PushNotificationType.fromString(secondaryTypeString) : getType();
    }

    public String getTypeString() {
        return typeString;
    }

    public String getCircleId() {
        return circleId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushExtra() {
        return pushExtra;
    }
}
