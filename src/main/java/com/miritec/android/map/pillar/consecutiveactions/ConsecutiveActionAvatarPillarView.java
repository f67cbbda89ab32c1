/*
 * Fills the shared consecutive-action banner with a photo prompt for invited circle members. A
 * click logs an analytics event and opens the invitee avatar list, and attaching to a window logs
 * a separate impression event.
 */
package com.miritec.android.map.pillar.consecutiveactions;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.belroria.android.c.R;
import com.miritec.android.shared.ui.InviteeAvatarListActivity;
import com.miritec.android.shared.utils.Analytics;

public class ConsecutiveActionAvatarPillarView extends SimpleConsecutiveActionPillarView
{
    public ConsecutiveActionAvatarPillarView(AppCompatActivity activity)
    {
        super(activity);
    }

    @Override
    protected int getImageResourceId()
    {
        return R.drawable.photo_icon;
    }

    @Override
    protected String getBodyText()
    {
        return mActivity.getResources().getString(R.string.add_photos_for_circle_members);
    }

    @Override
    protected void onButtonClicked()
    {
        Analytics.track("consecutiveactions-addprofile-banner-click");
        Intent intent = new Intent(getContext(), InviteeAvatarListActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * The two consecutive-action views return different constants: 7 here and 8 for the message
     * view.
     */
    @Override
    public int getViewType()
    {
        return 7;
    }

    @Override
    public boolean shouldShow()
    {
        // ConsecutiveActionUtils can mark the avatar step complete here as a side effect, when the
        // single circle has no joined member and no invitee without an avatar.
        return ConsecutiveActionUtils.shouldShowInviteeAvatarStep(mActivity);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Analytics.track("consecutiveactions-addprofile-banner");
    }
}
