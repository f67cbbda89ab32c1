/*
 * Confirmation screen opened after a plus purchase succeeds. onCreate binds the views, hides the
 * action bar and makes the explore button visible. It then chooses one of two message strings,
 * depending on whether the active circle has the skuCrime feature, and logs a success event plus
 * an attribution event. Tapping explore logs a click, opens PremiumPlusFUEActivity and finishes
 * this screen, so pressing back does not return to it.
 */
package com.miritec.android.premium.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.appsflyer.AppsFlyerLib;
import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;

public class PremiumPlusFUELandingActivity extends NewBaseFragmentActivity
{
    @BindView(R.id.btn_explore) TextView btnExplore;
    @BindView(R.id.message_body) TextView messageBody;

    public static void start(Context context)
    {
        context.startActivity(getIntent(context));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets start be called from a context that is not an activity, such as
     * an application or service context.
     */
    public static Intent getIntent(Context context)
    {
        Intent intent = new Intent(context, PremiumPlusFUELandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override public int getLayout()
    {
        return R.layout.premium_plus_fue;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fills btnExplore and messageBody from the content view; both fields are null before this
        // call.
        ButterKnife.bind(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.hide();
        }

        // Made visible in code instead of relying on the layout's default visibility.
        btnExplore.setVisibility(View.VISIBLE);
        // If skuCrime is enabled for the active circle, the plain landing message is used;
        // otherwise the _intl variant is used.
        if (Features.isEnabledForActiveCircle(this, "skuCrime"))
        {
            messageBody.setText(R.string.plus_fue_landing_msg);
        }
        else
        {
            messageBody.setText(R.string.plus_fue_landing_msg_intl);
        }
        Analytics.logEvent("plus-inapp-success");

        // Attribution event sent with no extra values (a null map).
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "start-plus-trial", null);
    }

    /**
     * Calling finish after starting the next screen removes this one from the back stack.
     */
    @OnClick(R.id.btn_explore) void onExplore()
    {
        Analytics.logEvent("premium-fue-plus-splash-click");
        PremiumPlusFUEActivity.start(this);
        finish();
    }
}
