/*
 * On tap, passes true to the arm-notification onboarding screen's saveNotificationSettings, which
 * handles the choice.
 */
package com.miritec.android.ui.adt;

import android.view.View;

/**
 * "Yes": saves the choice and goes on.
 */
class ArmNotificationYesListener implements View.OnClickListener {
    private final AdtOnboardingArmNotificationSetting activity;

    ArmNotificationYesListener(AdtOnboardingArmNotificationSetting activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.saveNotificationSettings(true);
    }
}
