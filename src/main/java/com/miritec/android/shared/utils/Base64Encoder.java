/*
 * Thin wrappers over android.util.Base64; encode and encodeToString return the same string for the
 * same bytes and flags.
 */
package com.miritec.android.shared.utils;

import android.util.Base64;

/**
 * Base64 with the android.util.Base64 flags (2 is NO_WRAP).
 */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static String encodeToString(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static String encode(byte[] data, int flags) {
        return encodeToString(data, flags);
    }
}
