/*
 * Shows a map pillar asking the user to send a welcome message. A tap marks the welcome-message
 * step completed and stamps the most-recent-action time before showing a toast, and
 * ConsecutiveActionUtils decides visibility.
 */
package com.miritec.android.ui.map.pillar.consecutiveactions;

import android.support.annotation.NonNull;
import android.support.v7.app.l;
import android.widget.Toast;

import com.belroria.android.c.R;

public class ConsecutiveActionMessagePillarView extends SimpleConsecutiveActionPillarView
{
    public ConsecutiveActionMessagePillarView(@NonNull l activity)
    {
        super(activity);
    }

    @Override
    protected String getBodyText()
    {
        return mActivity.getResources().getString(R.string.send_a_welcome_message);
    }

    @Override
    protected int getImageResourceId()
    {
        return R.drawable.message_icon;
    }

    @Override
    public int getViewType()
    {
        return 8;
    }

    @Override
    protected void onButtonClicked()
    {
        // Completing here bumps the step's counter and restarts the one-hour wait before any next
        // action may show.
        ConsecutiveActionUtils.completeWelcomeMessageStep(mActivity);

        Toast.makeText(mActivity, "Feature coming soon...", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean shouldShow()
    {
        boolean shouldShow = ConsecutiveActionUtils.shouldShowWelcomeMessageStep(mActivity);
        return shouldShow;
    }
}
