/*
 * On tap, passes false to the arm-notification onboarding screen's saveNotificationSettings, which
 * handles the choice.
 */
package com.miritec.android.ui.adt;

import android.view.View;

/**
 * "No thanks": saves the choice and goes on.
 */
class ArmNotificationNoListener implements View.OnClickListener {
    private final AdtOnboardingArmNotificationSetting activity;

    ArmNotificationNoListener(AdtOnboardingArmNotificationSetting activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.saveNotificationSettings(false);
    }
}
