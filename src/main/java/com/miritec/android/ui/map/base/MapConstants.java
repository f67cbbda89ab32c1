/*
 * Holds a single static array of radius choices, in rising order, in a class that cannot be
 * instantiated.
 */
package com.miritec.android.ui.map.base;

/**
 * Map settings the older screens share: the radii (metres) a place can be given.
 */
public final class MapConstants {
    public static final float[] radiusArray = {76.2f, 152.4f, 304.8f, 804.7f};

    private MapConstants() {
    }
}
