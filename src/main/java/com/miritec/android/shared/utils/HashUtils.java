/*
 * Folds a long's high and low 32 bits together; hashDouble hashes the raw bits, so 0.0 and -0.0
 * give different codes.
 */
package com.miritec.android.shared.utils;

/**
 * Hash codes of primitive fields, as Long.hashCode and Double.hashCode give them.
 */
public final class HashUtils {

    private HashUtils() {
    }

    public static int hashLong(long value) {
        // Example: 1L << 32 shifted down gives 1, and 0x100000001 cast to int gives 1.
        return (int) (value ^ (value >>> 32));
    }

    public static int hashDouble(double value) {
        return hashLong(Double.doubleToLongBits(value));
    }
}
