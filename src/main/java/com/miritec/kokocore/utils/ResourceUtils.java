/*
 * A single static helper over Context.getString; the private constructor keeps the class from
 * being instantiated.
 */
package com.miritec.kokocore.utils;

import android.content.Context;

/**
 * Strings that not every build or language has.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The string of resId, or the one of defaultResId when it is empty in this build or language;
     * with useDefault, the latter in any case. Bit 8 of defaultsMask replaces useDefault with its
     * default, false.
     */
    public static String getStringOrDefault$default(Context context, int resId, int defaultResId, boolean useDefault,
            int defaultsMask, Object marker) {
        // Example: useDefault true with mask 0 gives an empty value and so the default string.
        // useDefault true with mask 8, or useDefault false, reads resId, and that still falls back
        // to the default if it is empty.
        String value = useDefault && (defaultsMask & 8) == 0 ? "" : context.getString(resId);
        return value.isEmpty() ? context.getString(defaultResId) : value;
    }
}
