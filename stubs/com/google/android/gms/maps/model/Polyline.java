// Stand-in for Play services maps (not served by any registry): a line on a GoogleMap, holding a
// copy of the points it was made from.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    /**
     * The points and visibility are fixed once made, unlike Play services' Polyline, which has
     * setPoints and setVisible.
     */
    private final boolean visible;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.points));
        this.visible = options.visible;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isVisible() {
        return visible;
    }
}
