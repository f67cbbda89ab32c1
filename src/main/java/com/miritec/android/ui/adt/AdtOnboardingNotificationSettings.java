/*
 * First onboarding step after the ADT place is set: the user turns the persistent notification on
 * or off. The choice and a shown-once flag go to the IoT preferences, and then the
 * arm-notification step opens with the same EXTRA_PLACE_ID. If the flag already exists, onCreate
 * skips straight ahead, so the question is asked once per preferences store.
 */
package com.miritec.android.ui.adt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Window;
import android.view.WindowManager;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.iot.IotSessionManager;

public class AdtOnboardingNotificationSettings extends NewBaseFragmentActivity
{
    private void openArmNotificationSettings()
    {
        startActivity(new Intent(this, AdtOnboardingArmNotificationSetting.class)
                .putExtra("EXTRA_PLACE_ID", getIntent().getStringExtra("EXTRA_PLACE_ID")));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    /**
     * Both keys are written in one apply before moving on. The shown flag is set whatever the
     * state, so declining also keeps this screen from appearing again.
     */
    final void saveNotificationSettings(boolean state)
    {
        IotSessionManager.getPreferences(this)
                .edit()
                .putBoolean("PREF_ADT_PERSISTENT_NOTIFICATION", state)
                .putBoolean("PREF_ADT_ONBOARDING_NOTIFICATIONS_SHOWN", true)
                .apply();

        openArmNotificationSettings();
    }

    @Override
    public int getLayout()
    {
        return R.layout.adt_onboarding_notification_settings;
    }

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to run before content is added, so both window calls come
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // set the click listeners for buttons
        findViewById(R.id.yes)
                .setOnClickListener(new NotificationYesListener(this));

        findViewById(R.id.no_thanks)
                .setOnClickListener(new NotificationNoListener(this));

        // don't show this activity if it has been shown before
        if (IotSessionManager.getPreferences(this).contains("PREF_ADT_ONBOARDING_NOTIFICATIONS_SHOWN")) {
            // skip to next step
            openArmNotificationSettings();
        }
    }
}
