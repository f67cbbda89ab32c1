/*
 * The sizes of a PartnerComboView, looked up by name through a.
 */
package com.miritec.android.partner;

/**
 * The size a PartnerComboView is shown in (its comboSize attribute).
 */
public enum e {
    normal,
    small,
    drawer,
    large;

    /** The size of that name; null for a name not known. */
    public static e a(String name) {
        // An exact, case-sensitive match on the constant's name, so "Small" or null gives null.
        for (e size : values()) {
            if (size.name().equals(name)) {
                return size;
            }
        }
        return null;
    }
}
