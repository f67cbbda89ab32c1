/*
 * Base for the map option switches: onPreferenceChange lets the subclass's apply set the user's
 * field and fill the API fields, stores the user through SessionManager, sends the fields on a
 * worker thread and refreshes the screen. Subclasses supply only apply.
 */
package com.miritec.android.ui.settings;

import android.preference.Preference;

import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.data.UserSettingsUpdater;
import com.miritec.android.shared.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A map option changed: the user's settings take the new value (kept by SessionManager and sent
 * to the API as settings[map][...] on a worker thread), and the screen shows it again.
 */
abstract class MapOptionChangeListener implements Preference.OnPreferenceChangeListener {
    private final MapOptionsActivity activity;
    final User user;

    MapOptionChangeListener(MapOptionsActivity activity, User user) {
        this.activity = activity;
        this.user = user;
    }

    /** Sets the option in the user's settings and adds the API fields that say so. */
    abstract void apply(Object value, Map<String, String> settings);

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // apply must run before saveUser, so that the stored user already carries the new value.
        final Map<String, String> settings = new HashMap<String, String>();
        apply(newValue, settings);
        SessionManager.getInstance(activity).saveUser(user);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed send is only logged; the local user keeps the new value.
                try {
                    new UserSettingsUpdater(activity).update(settings);
                } catch (Exception e) {
                    Logger.warn("MapOptionChangeListener", "could not save the map options: " + e);
                }
            }
        }, "MapOptionChangeListener").start();
        // Runs without waiting for the thread, so the screen shows the locally stored value.
        activity.onResumeRefresh();
        return true;
    }

    /**
     * Maps the preference value to the API's flag: Boolean.TRUE gives "1"; false, null or any
     * other object gives "0".
     */
    static String flag(Object value) {
        return Boolean.TRUE.equals(value) ? "1" : "0";
    }
}
