/*
 * Compares only the country code of the given locale with that of the default locale, so language
 * plays no part: a default of es_US counts as supported for Locale.US.
 */
package com.miritec.utils360.capability;

import java.util.Locale;

/**
 * Whether the device runs in a given locale's country, where country-specific features work.
 */
public final class CapabilityChecker {

    private CapabilityChecker() {
    }

    /** Whether the device runs in the US, where the US-only services work. */
    public static boolean isSupported() {
        return isSupported(Locale.US);
    }

    public static boolean isSupported(Locale locale) {
        return locale.getCountry().equals(Locale.getDefault().getCountry());
    }
}
