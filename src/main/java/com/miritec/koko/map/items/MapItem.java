/*
 * Pairs an id with an android.location.Location; both fields are final, but the Location object
 * itself can still be changed.
 */
package com.miritec.koko.map.items;

import android.location.Location;

/**
 * Something shown on the map at a location, known by its id.
 */
public class MapItem {
    private final String id;
    private final Location location;

    public MapItem(String id, Location location) {
        this.id = id;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }
}
