/*
 * Converts the SDK's drive-start, estimated-end, analyzed-drive and accident reports into
 * DriverBehavior trips and events and hands each to DriverBehaviorService's SDK listener.
 * toTripEnd serves both end and analyzed reports, because both are DriveInfo. event() fills the
 * fields shared by every event type. Times stay in milliseconds on the objects; only the JSON
 * route and summary are converted to seconds.
 */
package com.miritec.android.driver_behavior;

import android.content.Context;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.LocationPointWithTimestamp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the SDK's drive reports into the app's trips and events and hands them to
 * DriverBehaviorService's SDK listener.
 */
public final class DriveReportSender {

    private DriveReportSender() {
    }

    public static void sendDriveStart(Context context, DriveStartInfo info) {
        DriverBehavior.TripStart tripStart = new DriverBehavior.TripStart();
        tripStart.tripId = info.driveId;
        tripStart.startTime = info.startTimeMillis;
        DriverBehaviorService.getSdkListener().onTripStart(context, tripStart);
    }

    public static void sendDriveEnd(Context context, EstimatedDriveInfo info) {
        // The estimated end carries trip totals only; no events are built for it.
        DriverBehaviorService.getSdkListener().onTripEnd(context, toTripEnd(info));
    }

    /**
     * The trip with all its events: the detected ones between TRIP_START and TRIP_END, whose data
     * carries the trip's summary and route.
     */
    public static void sendDriveAnalyzed(Context context, AnalyzedDriveInfo info) {
        DriverBehavior.TripEnd tripEnd = toTripEnd(info);
        List<DriverBehavior.Event> events = new ArrayList<>();
        // TRIP_START takes the first waypoint's position. With no waypoints the location is null,
        // and latitude and longitude stay at 0.0.
        events.add(event(new DriverBehavior.Event(), info.driveId, DriverBehavior.EventType.TRIP_START, info.startTimeMillis,
                info.waypoints.isEmpty() ? null : info.waypoints.get(0)));
        for (GallevoEvent detected : info.events) {
            DriverBehavior.EventType type = toEventType(detected);
            // Speeding and phone use have an end time, so they become DurationEvents. Other mapped
            // types are plain Events, and SDK types with no mapping come back null and are
            // dropped.
            if (type == DriverBehavior.EventType.SPEEDING || type == DriverBehavior.EventType.DISTRACTED) {
                DriverBehavior.DurationEvent durationEvent = new DriverBehavior.DurationEvent();
                durationEvent.endTimestamp = detected.endTimeMillis;
                events.add(event(durationEvent, info.driveId, type, detected.startTimeMillis, detected.startLocation));
            } else if (type != null) {
                events.add(event(new DriverBehavior.Event(), info.driveId, type, detected.startTimeMillis, detected.startLocation));
            }
        }
        // TRIP_END takes the last waypoint's position, or none when the route is empty.
        DriverBehavior.Event end = event(new DriverBehavior.Event(), info.driveId, DriverBehavior.EventType.TRIP_END, info.endTimeMillis,
                info.waypoints.isEmpty() ? null : info.waypoints.get(info.waypoints.size() - 1));
        try {
            JSONArray route = new JSONArray();
            for (LocationPointWithTimestamp point : info.waypoints) {
                // Waypoint times go from milliseconds to whole seconds by integer division:
                // 1,700,000,123,456 becomes 1,700,000,123.
                route.put(new JSONObject().put("latitude", point.latitude).put("longitude", point.longitude)
                        .put("timestamp", point.timestamp / 1000));
            }
            // The trip summary and route are placed in the TRIP_END event's data, which
            // Event.toJson merges into its JSON.
            end.data = new JSONObject().put("startTime", info.startTimeMillis / 1000).put("endTime", info.endTimeMillis / 1000)
                    .put("distance", info.distanceMeters).put("topSpeed", info.maxSpeed).put("averageSpeed", info.averageSpeed)
                    .put("waypoints", route);
        } catch (JSONException e) {
            // On a JSON failure the end event is still added, just without its summary and route.
            end.data = null;
        }
        events.add(end);
        DriverBehaviorService.getSdkListener().onTripAnalyzed(context, tripEnd, events);
    }

    /** A certain accident has confidence 1, a possible one 0.5. */
    public static void sendAccident(Context context, AccidentInfo info) {
        DriverBehavior.CrashEvent crash = new DriverBehavior.CrashEvent();
        // HIGH maps to 1; every other confidence, including a medium one, maps to 0.5.
        crash.confidence = info.confidence == GallevoAccidentConfidence.HIGH ? 1 : 0.5;
        // The return value is not needed because event() fills in the same object it is given.
        event(crash, info.driveId, DriverBehavior.EventType.CRASH, info.timestampMillis, info.location);
        DriverBehaviorService.getSdkListener().onCrash(context, crash);
    }

    private static DriverBehavior.TripEnd toTripEnd(DriveInfo info) {
        DriverBehavior.TripEnd tripEnd = new DriverBehavior.TripEnd();
        tripEnd.tripId = info.driveId;
        // DRIVE and NON_DRIVING map to the same names; any other SDK type becomes INVALID.
        tripEnd.tripType = info.driveType == GallevoDriveType.DRIVE ? DriverBehavior.TripType.DRIVE
                : info.driveType == GallevoDriveType.NON_DRIVING ? DriverBehavior.TripType.NON_DRIVING : DriverBehavior.TripType.INVALID;
        tripEnd.startTime = info.startTimeMillis;
        tripEnd.endTime = info.endTimeMillis;
        tripEnd.distance = info.distanceMeters;
        tripEnd.topSpeed = info.maxSpeed;
        tripEnd.averageSpeed = info.averageSpeed;
        return tripEnd;
    }

    /**
     * COLLISION inside an analyzed drive becomes a plain CRASH Event, with no confidence; only
     * sendAccident builds a CrashEvent.
     */
    private static DriverBehavior.EventType toEventType(GallevoEvent event) {
        switch (event.eventType) {
            case HARD_BRAKE:
                return DriverBehavior.EventType.HARD_BRAKING;
            case AGGRESSIVE_ACCELERATION:
                return DriverBehavior.EventType.RAPID_ACCELERATION;
            case OVERSPEEDING:
                return DriverBehavior.EventType.SPEEDING;
            case PHONE_USE:
                return DriverBehavior.EventType.DISTRACTED;
            case COLLISION:
                return DriverBehavior.EventType.CRASH;
            default:
                return null;
        }
    }

    /**
     * Generic, so the caller gets back the subtype it passed in and can keep setting subtype
     * fields.
     */
    private static <T extends DriverBehavior.Event> T event(T event, String tripId, DriverBehavior.EventType type, long timestamp,
                                                           LocationPointWithTimestamp location) {
        event.tripId = tripId;
        event.type = type;
        event.timestamp = timestamp;
        // A null location leaves latitude and longitude as they were, which is 0.0 on a fresh
        // event.
        if (location != null) {
            event.latitude = location.latitude;
            event.longitude = location.longitude;
        }
        return event;
    }
}
