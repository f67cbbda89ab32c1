/*
 * Adds a display name and an image URL to MapItem's id and location, all fixed at construction.
 */
package com.miritec.koko.map.items;

import android.location.Location;

/**
 * A person on the map, shown by their photo (or initial) and name.
 */
public class MapAvatarItem extends MapItem {
    private final String name;
    private final String imageUrl;

    public MapAvatarItem(String id, Location location, String name, String imageUrl) {
        // The id and location go to MapItem; name and imageUrl are stored as given, with no null
        // check.
        super(id, location);
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
