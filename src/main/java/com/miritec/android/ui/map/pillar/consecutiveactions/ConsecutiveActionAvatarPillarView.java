/*
 * Shows a map pillar that prompts the user to add photos for circle members. It logs a view event
 * on attach and a click event before opening the invitee avatar list, and ConsecutiveActionUtils
 * decides whether it appears.
 */
package com.miritec.android.ui.map.pillar.consecutiveactions;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.l;

import com.belroria.android.c.R;
import com.miritec.android.ui.InviteeAvatarListActivity;
import com.miritec.android.utils.Analytics;

public class ConsecutiveActionAvatarPillarView extends SimpleConsecutiveActionPillarView
{
    public ConsecutiveActionAvatarPillarView(@NonNull l activity)
    {
        super(activity);
    }

    @Override
    protected String getBodyText()
    {
        return mActivity.getResources().getString(R.string.add_photos_for_circle_members);
    }

    @Override
    protected int getImageResourceId()
    {
        return R.drawable.photo_icon;
    }

    @Override
    public int getViewType()
    {
        return 7;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Logged on every attach, so re-attaching the same view logs the event again.
        Analytics.logEvent("consecutiveactions-addprofile-banner", new Object[0]);
    }

    @Override
    protected void onButtonClicked()
    {
        Analytics.logEvent("consecutiveactions-addprofile-banner-click", new Object[0]);

        Intent intent = new Intent(getContext(), InviteeAvatarListActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public boolean shouldShow()
    {
        // This check can itself mark the avatar step completed when every invitee already has a
        // photo.
        boolean shouldShow = ConsecutiveActionUtils.shouldShowInviteeAvatarStep(mActivity);
        return shouldShow;
    }
}
