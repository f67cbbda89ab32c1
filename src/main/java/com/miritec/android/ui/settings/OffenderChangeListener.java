/*
 * Turns the map's offender layer on or off: apply sets the user's flag and adds
 * settings[map][sexOffenders], which MapOptionChangeListener saves and sends.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.core.models.gson.User;

import java.util.Map;

/**
 * The map option that shows registered offenders.
 */
class OffenderChangeListener extends MapOptionChangeListener {

    OffenderChangeListener(MapOptionsActivity activity, User user) {
        super(activity, user);
    }

    @Override
    void apply(Object value, Map<String, String> settings) {
        // A null or non-Boolean value counts as off.
        user.setMapSexOffenders(Boolean.TRUE.equals(value));
        settings.put("settings[map][sexOffenders]", flag(value));
    }
}
