/*
 * On tap, passes false to the notification onboarding screen's saveNotificationSettings, which
 * handles the choice.
 */
package com.miritec.android.ui.adt;

import android.view.View;

/**
 * "No thanks": saves the choice and goes on.
 */
class NotificationNoListener implements View.OnClickListener {
    private final AdtOnboardingNotificationSettings activity;

    NotificationNoListener(AdtOnboardingNotificationSettings activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.saveNotificationSettings(false);
    }
}
