/*
 * Preference that shows a logout dialog. Each time the dialog is shown an analytics event is
 * recorded. The positive button passes "logout" to the preference's change listener and records a
 * confirmation event; other buttons do nothing.
 */
package com.miritec.android.settings.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miritec.android.shared.utils.Analytics;

public class LogoutDialog extends BaseDialogPreference {

    public LogoutDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the dialog icon so none is shown.
        setDialogIcon(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The change listener receives "logout" and decides what happens.
            callChangeListener("logout");
            Analytics.track("settings-logoutok");
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        Analytics.track("settings-logout");
    }
}
