/*
 * Re-exposes two preference-screen XML resource ids from R as constants in the core package, and
 * the private constructor blocks instances.
 */
package com.miritec.android.core;

import com.belroria.android.c.R;

/**
 * The preference screens of the oldest screens, by the names that R gives them.
 */
public final class Xml {
    public static final int map_options_settings = R.xml.map_options_settings;
    public static final int settings_family = R.xml.settings_family;

    private Xml() {
    }
}
