package com.miritec.android.map;

/**
 * The main map screen's state that the rest of the app reads.
 */
public class MapIntents {
    /** Whether the map is showing; cleared when the app goes to the background. */
    public static boolean active;
}
