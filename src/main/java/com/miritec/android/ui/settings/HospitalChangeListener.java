/*
 * Turns the map's hospital layer on or off: apply stores the choice on the user and adds the
 * settings[map][hospital] field, which the base class saves and sends.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.core.models.gson.User;

import java.util.Map;

/**
 * The map option that shows hospitals.
 */
class HospitalChangeListener extends MapOptionChangeListener {

    HospitalChangeListener(MapOptionsActivity activity, User user) {
        super(activity, user);
    }

    @Override
    void apply(Object value, Map<String, String> settings) {
        // Boolean.TRUE.equals makes a null or non-Boolean value count as off.
        user.setMapHospital(Boolean.TRUE.equals(value));
        settings.put("settings[map][hospital]", flag(value));
    }
}
