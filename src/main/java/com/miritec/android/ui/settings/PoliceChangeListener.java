/*
 * Turns the map's police layer on or off: apply sets the user's flag and adds
 * settings[map][police] for MapOptionChangeListener to save and send.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.core.models.gson.User;

import java.util.Map;

/**
 * The map option that shows police stations.
 */
class PoliceChangeListener extends MapOptionChangeListener {

    PoliceChangeListener(MapOptionsActivity activity, User user) {
        super(activity, user);
    }

    @Override
    void apply(Object value, Map<String, String> settings) {
        // A null or non-Boolean value counts as off.
        user.setMapPolice(Boolean.TRUE.equals(value));
        settings.put("settings[map][police]", flag(value));
    }
}
