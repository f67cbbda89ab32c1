/*
 * Writes the fire-station option both to the user model and to the settings form map under
 * "settings[map][fire]". Only Boolean.TRUE turns it on; null or any other value turns it off.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.core.models.gson.User;

import java.util.Map;

/**
 * The map option that shows fire stations.
 */
class FireChangeListener extends MapOptionChangeListener {

    FireChangeListener(MapOptionsActivity activity, User user) {
        super(activity, user);
    }

    @Override
    void apply(Object value, Map<String, String> settings) {
        user.setMapFire(Boolean.TRUE.equals(value));
        settings.put("settings[map][fire]", flag(value));
    }
}
