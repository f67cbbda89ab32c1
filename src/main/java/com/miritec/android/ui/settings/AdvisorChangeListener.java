/*
 * Writes the advisor option both to the user model and to the settings form map under
 * "settings[map][advisor]". Only Boolean.TRUE turns the option on, so null or any other value
 * turns it off.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.core.models.gson.User;

import java.util.Map;

/**
 * The map option that shows the live advisor.
 */
class AdvisorChangeListener extends MapOptionChangeListener {

    AdvisorChangeListener(MapOptionsActivity activity, User user) {
        super(activity, user);
    }

    @Override
    void apply(Object value, Map<String, String> settings) {
        user.setMapAdvisor(Boolean.TRUE.equals(value));
        settings.put("settings[map][advisor]", flag(value));
    }
}
