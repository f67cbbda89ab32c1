/*
 * Confirmation screen for the driver purchase. onCreate binds the title and hides the action bar.
 * It then fills the title by formatting the driver-protect name into a template, logs a success
 * event and an attribution event, and switches driver behaviour analysis on. Its action button
 * logs a click, opens the PremiumPostPurchaseActivity feature tour and finishes this screen.
 */
package com.miritec.android.premium.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.appsflyer.AppsFlyerLib;
import com.belroria.android.c.R;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;

/**
 * Activity that is shown after a user purchases a DPP subscription.
 */
public class PremiumPostPurchaseLandingActivity extends NewBaseFragmentActivity
{
    @BindView(R.id.title_text) TextView title;

    public static void start(Context context)
    {
        context.startActivity(getIntent(context));
    }

    public static Intent getIntent(Context context)
    {
        // FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
        // activity.
        Intent intent = new Intent(context, PremiumPostPurchaseLandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override public int getLayout()
    {
        return R.layout.premium_fue_landing;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // title is null until this binding runs, so it must come before setText below.
        ButterKnife.bind(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.hide();
        }

        // The title is the premium_fue_landing_title_new template with the driver-protect name
        // string filled in.
        title.setText(getString(R.string.premium_fue_landing_title_new,
                getString(R.string.life360_driver_protect)));
        Analytics.logEvent("driver-inapp-success");

        // Attribution event sent with no extra values.
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "start-dp-trial", null);

        // Passes true on every onCreate, including when the system recreates the activity, so
        // analysis is switched on again each time.
        DriverBehaviorService.toggleAnalysis(this, true);
    }

    /**
     * Attached to the action_button view by the generated binding; no field holds that button.
     */
    @OnClick(R.id.action_button) void onExplore()
    {
        Analytics.logEvent("premium-fue-driver-splash-click");
        PremiumPostPurchaseActivity.start(this);
        finish();
    }
}
