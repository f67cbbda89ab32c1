/*
 * Writes the inverse of the box into the show_message_alert setting on every change, so ticking
 * stores false and unticking again stores true.
 */
package com.miritec.android.ui.checkin;

import android.widget.CompoundButton;

import com.miritec.android.settings.data.SettingsPrefs;

/** "Don't show this again": the message is skipped from then on. */
class DontShowCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final PreCheckinAlert alert;

    DontShowCheckedListener(PreCheckinAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        SettingsPrefs.putBoolean(alert, "show_message_alert", !isChecked);
    }
}
