/*
 * Fills the shared consecutive-action banner with a welcome-message prompt. A click records the
 * welcome step as complete, which also stamps the time that holds back the next step for an hour,
 * then shows a short toast.
 */
package com.miritec.android.map.pillar.consecutiveactions;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.belroria.android.c.R;

public class ConsecutiveActionMessagePillarView extends SimpleConsecutiveActionPillarView
{
    public ConsecutiveActionMessagePillarView(AppCompatActivity activity)
    {
        super(activity);
    }

    @Override
    protected int getImageResourceId()
    {
        return R.drawable.message_icon;
    }

    @Override
    protected String getBodyText()
    {
        return mActivity.getResources().getString(R.string.send_a_welcome_message);
    }

    @Override
    protected void onButtonClicked()
    {
        ConsecutiveActionUtils.completeWelcomeMessageStep(mActivity);
        Toast.makeText(mActivity, "Feature coming soon...", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getViewType()
    {
        return 8;
    }

    @Override
    public boolean shouldShow()
    {
        // Shown only while this step is the first uncompleted one in the ordered step list and no
        // other circle member has joined.
        return ConsecutiveActionUtils.shouldShowWelcomeMessageStep(mActivity);
    }
}
