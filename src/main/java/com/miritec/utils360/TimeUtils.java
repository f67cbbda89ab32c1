/*
 * Both methods read System.currentTimeMillis, but only the instance method can be overridden by a
 * subclass.
 */
package com.miritec.utils360;

/**
 * The clock, as an object so that a user of it can be given another.
 */
public class TimeUtils {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The time now, in milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
