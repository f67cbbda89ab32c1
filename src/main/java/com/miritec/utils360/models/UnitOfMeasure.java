/*
 * getFromName compares against each constant's exact name, so case matters: "metric" gives null,
 * just as null itself does.
 */
package com.miritec.utils360.models;

/**
 * The units the user sees distances and speeds in.
 */
public enum UnitOfMeasure {
    IMPERIAL,
    METRIC;

    /** The unit by name; null or an unknown name gives null. */
    public static UnitOfMeasure getFromName(String name) {
        for (UnitOfMeasure unit : values()) {
            if (unit.name().equals(name)) {
                return unit;
            }
        }
        return null;
    }
}
