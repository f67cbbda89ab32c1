/*
 * All callbacks except onViolation default to doing nothing, so a screen overrides only the
 * results it asked for. The lists are raw, so their element types are set by whatever fills them.
 */
package com.miritec.android.data.geofence;

import java.util.List;

/**
 * Hears what an AddressLookupTask found: a circle's places (GeofencePlace) and the user's place
 * alerts (places.geofences.GeofenceAlert), or the places around a member and that they could not
 * be had; a screen takes what it asked for.
 */
public interface GeofenceListener {

    /** The circle's places, as fetchPlaces asked. */
    default void onPlacesReceived(List places) {
    }

    /** The alerts the user gets for the others, as fetchAlerts asked; null when they could not be had. */
    default void onAlertsReceived(List alerts) {
    }

    /** The places a member shares, as start asked. */
    default void onPlacesLoaded(List places) {
    }

    /** The members whose places could not be had. */
    default void onPlacesUnavailable(List memberIds) {
    }

    void onViolation(GeofenceViolation violation);
}
