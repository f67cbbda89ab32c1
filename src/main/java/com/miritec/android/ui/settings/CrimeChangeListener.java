/*
 * Maps the crime option onto the user model and the settings form. "off" switches crimes off, and
 * any other value switches them on and is also stored as the period.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.core.models.gson.User;

import java.util.Map;

/**
 * The map option for crimes: "off", or the period of crimes shown ("a" picks it, "1w", "2w",
 * "1m", "3m", "6m", "1y").
 */
class CrimeChangeListener extends MapOptionChangeListener {

    CrimeChangeListener(MapOptionsActivity activity, User user) {
        super(activity, user);
    }

    @Override
    void apply(Object value, Map<String, String> settings) {
        // For example, "1m" sets crime to "1" and crimeDuration to "1m", while "off" sets crime to
        // "0" and leaves the stored period untouched.
        boolean on = !"off".equals(value);
        user.setMapCrime(on);
        settings.put("settings[map][crime]", on ? "1" : "0");
        if (on) {
            user.setMapCrimeDuration((String) value);
            settings.put("settings[map][crimeDuration]", (String) value);
        }
    }
}
