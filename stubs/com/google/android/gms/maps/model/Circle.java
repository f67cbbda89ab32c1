// Stand-in for Play services maps (not served by any registry): a circle on a GoogleMap, radius in
// meters. It keeps what the code sets; remove() takes it off its map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable onRemove;
    private LatLng center;
    /**
     * The radius is fixed once the circle is made here, while the Play services Circle can change
     * it through setRadius.
     */
    private final double radius;
    private boolean visible;

    /** Made by GoogleMap.addCircle; onRemove drops it from that map. */
    public Circle(CircleOptions options, Runnable onRemove) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center in CircleOptions");
        }
        this.onRemove = onRemove;
        this.center = options.center;
        this.radius = options.radius;
        this.visible = options.visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new NullPointerException("center must not be null.");
        }
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onRemove.run();
    }
}
