package com.miritec.android.ui.adt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Window;
import android.view.WindowManager;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.ui.iot.HomeControlsActivity;
import com.miritec.iot.IotSessionManager;

/**
 * Asks the user whether to enable away-arm and home-disarm notifications.
 */

public class AdtOnboardingArmNotificationSetting extends NewBaseFragmentActivity
{
    /**
     * Forwards EXTRA_PLACE_ID unchanged to HomeControlsActivity. Finishing means back does not
     * return here.
     */
    private void openHomeControls()
    {
        // open home controls UI
        startActivity(new Intent(this, HomeControlsActivity.class)
                .putExtra("EXTRA_PLACE_ID", getIntent().getStringExtra("EXTRA_PLACE_ID")));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    /**
     * One choice sets both away-arm and home-disarm notifications. The shown flag is written in
     * the same edit, so this screen is skipped next time.
     */
    final void saveNotificationSettings(boolean state)
    {
        // save notification settings
        IotSessionManager.getPreferences(this)
                .edit()
                .putBoolean("PREF_AWAY_ARM_NOTIFICATION", state)
                .putBoolean("PREF_HOME_DISARM_NOTIFICATION", state)
                        // mark that this activity has been previously shown
                .putBoolean("PREF_ADT_ONBOARDING_ARM_NOTIFICATIONS_SHOWN", true)
                .apply();

        openHomeControls();
    }

    @Override
    public int getLayout()
    {
        return R.layout.adt_onboarding_arm_notification_settings;
    }

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // set the click listeners for buttons
        findViewById(R.id.yes).setOnClickListener(new ArmNotificationYesListener(this));

        // The skip check below tests only whether the shown flag exists, not its value. The screen
        // is still built, then finished at once when the flag is present.
        findViewById(R.id.no_thanks).setOnClickListener(new ArmNotificationNoListener(this));

        // don't show this activity if it has been shown before
        if (IotSessionManager.getPreferences(this).contains("PREF_ADT_ONBOARDING_ARM_NOTIFICATIONS_SHOWN")) {
            // skip to home controls
            openHomeControls();
        }
    }
}
