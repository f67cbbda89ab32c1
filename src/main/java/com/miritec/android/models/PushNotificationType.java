package com.miritec.android.models;

import android.text.TextUtils;

import com.miritec.json.annotations.PushTypeCode;

/**
 * Each annotated constant carries the short code a push payload uses. fromString does not read
 * these annotations and repeats the codes in its own chain. A code added only as an annotation
 * therefore still comes back as TYPE_UNKNOWN from fromString.
 */
public enum PushNotificationType {
    /**
     * Has no code, so fromString never returns it. TYPE_PENDING_INVITE and TYPE_NUDGE are the
     * same. They are reachable only by name, through getFromName.
     */
    TYPE_INSTRUCTIONAL,

    @PushTypeCode(value = "tr")
    TYPE_PUSH_TRACER,

    // Background update push type
    @PushTypeCode(value = "w")
    TYPE_CHANGE_WAKE_INTERVAL,

    @PushTypeCode(value = "we")
    TYPE_WELCOME,

    @PushTypeCode(value = "r")
    TYPE_REQUEST_CHECKIN,

    @PushTypeCode(value = "re")
    TYPE_REQUEST_CHECKIN_FAILED,

    @PushTypeCode(value = "ru")
    TYPE_REQUEST_CHECKIN_UPDATED,

    @PushTypeCode(value = "fc")
    TYPE_MESSAGE,

    @PushTypeCode(value = "lu")
    TYPE_USER_LOCATED,

    @PushTypeCode(value = "l")
    TYPE_LOCATION_UPDATE,

    @PushTypeCode(value = "le")
    TYPE_USER_LOCATE_FAILED,

    @PushTypeCode(value = "m")
    TYPE_MARKETING_MESSAGE,

    @PushTypeCode(value = "up")
    TYPE_PROMPT_UPGRADE,

    @PushTypeCode(value = "cz")
    TYPE_GEOFENCE_CREATED,

    @PushTypeCode(value = "gfo")
    TYPE_GEOFENCE_VIOLATION_OUT,

    @PushTypeCode(value = "gfi")
    TYPE_GEOFENCE_VIOLATION_IN,

    @PushTypeCode(value = "cr")
    TYPE_CRIME,

    @PushTypeCode(value = "st")
    TYPE_STALE_LOCATION,

    @PushTypeCode(value = "ap")
    TYPE_MARKETING_ADD_PLACE,

    @PushTypeCode(value = "ni")
    TYPE_MARKETING_NEW_INVITE,

    @PushTypeCode(value = "zi")
    TYPE_ZOOM_INTO_USER,

    @PushTypeCode(value = "mp")
    TYPE_MINI_PROFILE,

    @PushTypeCode(value = "pp")
    TYPE_PREMIUM_SPLASH,

    @PushTypeCode(value = "so")
    TYPE_LOCATION_SHARING_ON,

    @PushTypeCode(value = "sl")
    TYPE_SHARE_LOCATION_REQUEST,

    @PushTypeCode(value = "ci")
    TYPE_CIRCLE_INVITE,

    @PushTypeCode(value = "dc")
    TYPE_KICKED_FROM_CIRCLE,

    @PushTypeCode(value = "cc")
    TYPE_MARKETING_CREATE_CIRCLE,

    @PushTypeCode(value = "ls")
    TYPE_LOCATION_SERVICES_OFF,

    @PushTypeCode(value = "lh")
    TYPE_OPEN_HISTORY_SCREEN,

    @PushTypeCode(value = "ri")
    TYPE_OPEN_INVITE_SCREEN,

    @PushTypeCode(value = "lc")
    TYPE_LONELY_CIRCLE,

    @PushTypeCode(value = "ch")
   TYPE_CHECKIN,

    @PushTypeCode(value = "pa")
    TYPE_PANIC,

    @PushTypeCode(value = "am")
    TYPE_NEW_CIRCLE_MEMBER,

    /**
     * Add Member
     * Pending circle invitations
     */
    TYPE_PENDING_INVITE,

    @PushTypeCode(value = "ph")
    TYPE_MARKETING_ADD_PICTURE,

    // Lists
    @PushTypeCode(value = "plc")
    TYPE_LIST_CREATED,

    @PushTypeCode(value = "plu")
    TYPE_LIST_UPDATED,

    @PushTypeCode(value = "pld")
    TYPE_LIST_DELETED,

    @PushTypeCode(value = "per")
    TYPE_REMINDER_REMIND,

    @PushTypeCode(value = "pec")
    TYPE_REMINDER_COMPLETED,

    @PushTypeCode(value = "pcr")
    TYPE_REMINDER_CREATED,

    @PushTypeCode(value = "peu")
    TYPE_REMINDER_UPDATED,

    @PushTypeCode(value = "ped")
    TYPE_REMINDER_DELETED,

    /**
     * Emergency Contact
     * TYPE_EMERGENCY_CONTACT_ACCEPTED - Indicates that other user has accepted to be my Emergency Contact
     */
    @PushTypeCode(value = "eca")
    TYPE_EMERGENCY_CONTACT_ACCEPTED,

    /**
     * TYPE_EDIT_PLACE_ALERTS - Show the place alerts page.
     */
    @PushTypeCode(value = "epa")
    TYPE_EDIT_PLACE_ALERTS,

    /**
     * Like TYPE_INSTRUCTIONAL, this has no code and can only be obtained by its name.
     */
    TYPE_NUDGE,

    /**
     * Connected Home Notification
     * TYPE_CONNECTED_HOME_ARM   - The alarm is going to arm.
     * TYPE_CONNECTED_HOME_DISARM - The alarm is going to disarm.
     * TYPE_CONNECTED_HOME_ARMED   - The alarm is armed.
     * TYPE_CONNECTED_HOME_DISARMED - The alarm is off.
     */
    @PushTypeCode(value = "cha")
    TYPE_CONNECTED_HOME_ARM,

    @PushTypeCode(value = "chd")
    TYPE_CONNECTED_HOME_DISARM,

    @PushTypeCode(value = "chac")
    TYPE_CONNECTED_HOME_ARMED,

    @PushTypeCode(value = "chdc")
    TYPE_CONNECTED_HOME_DISARMED,

    /**
     * Battery alert notification
     */
    @PushTypeCode(value = "lba")
    TYPE_LOW_BATTERY_ALERT,

    /**
     * General Push Type
     * In case the Push type does not map to any defined PushNotificationType.
     */
    TYPE_UNKNOWN;

    /**
     * Maps a payload code to its type by exact, case-sensitive comparison. Because whole strings
     * are compared, the order of checks does not matter. "r" never catches "re", and "ch" never
     * catches "cha" or "chac". Null, empty and unlisted codes all fall through.
     */
    public static PushNotificationType fromString(String type) {
        if ("r".equals(type)) {
            // Location check-in request
            return TYPE_REQUEST_CHECKIN;
        } else if ("re".equals(type)) {
            // Location check-in request failed
            return TYPE_REQUEST_CHECKIN_FAILED;
        } else if ("ru".equals(type)) {
            // Updated location request
            return TYPE_REQUEST_CHECKIN_UPDATED;
        } else if ("fc".equals(type)) {
            // A new message
            return TYPE_MESSAGE;
        } else if ("ch".equals(type)) {
            // Check-in alert
            return TYPE_CHECKIN;
        } else if ("pa".equals(type)) {
            // Panic push message
            return TYPE_PANIC;
        } else if ("lu".equals(type)) {
            // Response to the request to update the location
            return TYPE_USER_LOCATED;
        } else if ("l".equals(type)) {
            // Member sent us location
            return TYPE_LOCATION_UPDATE;
        } else if ("le".equals(type)) {
            // Locate error message
            return TYPE_USER_LOCATE_FAILED;
        } else if ("m".equals(type)) {
            // Marketing push notifications
            return TYPE_MARKETING_MESSAGE;
        } else if ("up".equals(type)) {
            // Prompt the user to upgrade the app
            return TYPE_PROMPT_UPGRADE;
        } else if ("cz".equals(type)) {
            // Geofence created
            return TYPE_GEOFENCE_CREATED;
        } else if ("gfo".equals(type)) {
            // Geofence violated
            return TYPE_GEOFENCE_VIOLATION_OUT;
        } else if ("gfi".equals(type)) {
            // Geofence violated
            return TYPE_GEOFENCE_VIOLATION_IN;
        } else if ("cr".equals(type)) {
            // Crime has been detected
            return TYPE_CRIME;
        } else if ("st".equals(type)) {
            // Location is stale
            return TYPE_STALE_LOCATION;
        } else if ("ap".equals(type)) {
            // Marketing push notification to add places
            return TYPE_MARKETING_ADD_PLACE;
        } else if ("ni".equals(type)) {
            // Marketing push notification to invite new members
            return TYPE_MARKETING_NEW_INVITE;
        } else if ("zi".equals(type)) {
            // Request to zoom in to a specific member
            return TYPE_ZOOM_INTO_USER;
        } else if ("mp".equals(type)) {
            // Request to show mini-profile of a specific member
            return TYPE_MINI_PROFILE;
        } else if ("pp".equals(type)) {
            // Request to show premium splash screen
            return TYPE_PREMIUM_SPLASH;
        } else if ("so".equals(type)) {
            // Location sharing has been turned on
            return TYPE_LOCATION_SHARING_ON;
        } else if ("sl".equals(type)) {
            // Member has requested for location sharing
            return TYPE_SHARE_LOCATION_REQUEST;
        } else if ("ci".equals(type)) {
            // Generic circle invite
            return TYPE_CIRCLE_INVITE;
        } else if ("dc".equals(type)) {
            // Current user has been removed from a circle
            return TYPE_KICKED_FROM_CIRCLE;
        } else if ("cc".equals(type)) {
            // Marketing campaign to create a new circle
            return TYPE_MARKETING_CREATE_CIRCLE;
        } else if ("ls".equals(type)) {
            // Location service is off
            return TYPE_LOCATION_SERVICES_OFF;
        } else if ("lh".equals(type)) {
            // Open history screen
            return TYPE_OPEN_HISTORY_SCREEN;
        } else if ("ri".equals(type)) {
            // Open invitation screen
            return TYPE_OPEN_INVITE_SCREEN;
        } else if ("lc".equals(type)) {
            // Lonely circle
            return TYPE_LONELY_CIRCLE;
        } else if ("plc".equals(type)) {
            // A list is created
            return TYPE_LIST_CREATED;
        } else if ("plu".equals(type)) {
            // A list is updated
            return TYPE_LIST_UPDATED;
        } else if ("pld".equals(type)) {
            // A list has been deleted
            return TYPE_LIST_DELETED;
        } else if ("per".equals(type)) {
            // A reminder is due
            return TYPE_REMINDER_REMIND;
        } else if ("pec".equals(type)) {
            // A reminder is completed
            return TYPE_REMINDER_COMPLETED;
        } else if ("pcr".equals(type)) {
            // A reminder is created
            return TYPE_REMINDER_CREATED;
        } else if ("peu".equals(type)) {
            // A reminder is updated
            return TYPE_REMINDER_UPDATED;
        } else if ("ped".equals(type)) {
            // A reminder has been deleted
            return TYPE_REMINDER_DELETED;
        } else if ("w".equals(type)) {
            // Background update
            return TYPE_CHANGE_WAKE_INTERVAL;
        } else if ("eca".equals(type)) {
            // Emergency contact accepted
            return TYPE_EMERGENCY_CONTACT_ACCEPTED;
        } else if ("epa".equals(type)) {
            // Edit Place Alerts
            return TYPE_EDIT_PLACE_ALERTS;
        } else if ("cha".equals(type)) {
            // Arm Connected Home
            return TYPE_CONNECTED_HOME_ARM;
        } else if ("chd".equals(type)) {
            // Disarm Connected Home
            return TYPE_CONNECTED_HOME_DISARM;
        } else if ("chac".equals(type)) {
            // Connected Home Armed
            return TYPE_CONNECTED_HOME_ARMED;
        } else if ("chdc".equals(type)) {
            // Connected Home Disarmed
            return TYPE_CONNECTED_HOME_DISARMED;
        } else if ("tr".equals(type)) {
            //Tracer
            return TYPE_PUSH_TRACER;
        } else if ("lba".equals(type)) {
            //Battery Alert
            return TYPE_LOW_BATTERY_ALERT;
        } else if ("we".equals(type)) {
            // Welcome
            return TYPE_WELCOME;
        } else if ("am".equals(type)) {
            // New circle member
            return TYPE_NEW_CIRCLE_MEMBER;
        } else if ("ph".equals(type)) {
            // Marketing push notification to add a picture
            return TYPE_MARKETING_ADD_PICTURE;
        }

        // Never returns null. Callers get TYPE_UNKNOWN for anything unmatched, including null.
        return TYPE_UNKNOWN;
    }

    /**
     * Looks up by constant name, not by code. For example, "TYPE_PANIC" gives TYPE_PANIC, while
     * "pa" gives TYPE_UNKNOWN. Null, empty and unknown names all give TYPE_UNKNOWN, never null.
     */
    public static PushNotificationType getFromName(String typename){
        PushNotificationType typeObj = null;
        if ( !TextUtils.isEmpty(typename)){
            try {
                // valueOf is case-sensitive and throws IllegalArgumentException for names that are
                // not constants. That exception is caught and turned into the TYPE_UNKNOWN
                // fallback.
                typeObj = PushNotificationType.valueOf(typename);
            } catch (IllegalArgumentException e) {
                typeObj = null;
            }
        }
        if (typeObj!=null){
            return typeObj;
        }
        return TYPE_UNKNOWN;
    }
}
