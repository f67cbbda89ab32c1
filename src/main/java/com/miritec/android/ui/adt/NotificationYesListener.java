/*
 * On tap, passes true to the notification onboarding screen's saveNotificationSettings, which
 * handles the choice.
 */
package com.miritec.android.ui.adt;

import android.view.View;

/**
 * "Yes": saves the choice and goes on.
 */
class NotificationYesListener implements View.OnClickListener {
    private final AdtOnboardingNotificationSettings activity;

    NotificationYesListener(AdtOnboardingNotificationSettings activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.saveNotificationSettings(true);
    }
}
