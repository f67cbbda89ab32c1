/*
 * Combines a RoundAvatarView with four status icons for a single family member. setFamilyMember
 * passes the member to the avatar and shows at most one icon, chosen from the member's state and
 * location-sharing feature. A layout attribute decides whether the sharing-on icon may show at
 * all.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.res.ViewStyleables;
import com.miritec.android.shared.views.RoundAvatarView;

public class StatefulAvatarView extends LinearLayout {

    private FamilyMember mMember;
    private boolean mShowLocationSharingOnIcon = false;

    public StatefulAvatarView(Context context) {
        super(context);
        init(context);
    }

    public StatefulAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources.Theme theme = context.getTheme();
        TypedArray a =
                theme.obtainStyledAttributes(attrs, ViewStyleables.Styleable.StatefulAvatarView, 0, 0);
        try {
            // Index 0 of the styleable array is read as the sharing-on flag, defaulting to false;
            // recycling in finally returns the TypedArray even if reading fails.
            mShowLocationSharingOnIcon = a.getBoolean(0, mShowLocationSharingOnIcon);
        } finally {
            a.recycle();
        }
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.stateful_avatar, this, true);
    }

    public FamilyMember getFamilyMember() {
        return mMember;
    }

    public String getFamilyMemberId() {
        // Requires an earlier setFamilyMember call with a non-null member, or this throws.
        return mMember.getId();
    }

    public void setFamilyMember(FamilyMember member) {
        // A null member is ignored, leaving the previous member and icons in place.
        if (member != null) {
            mMember = member;
            RoundAvatarView avatarView = (RoundAvatarView) findViewById(R.id.StatefulAvatarView_avatar);
            avatarView.setFamilyMember(mMember);

            ImageView pendingIcon = (ImageView) findViewById(R.id.pending_icon);
            ImageView locationStaleIcon = (ImageView) findViewById(R.id.location_stale_icon);
            ImageView locationSharingOnIcon = (ImageView) findViewById(R.id.location_sharing_on_icon);
            ImageView locationPausedIcon = (ImageView) findViewById(R.id.location_paused_icon);

            // INVITED shows the pending icon and STALE shows the stale icon. ACTIVE shows the
            // sharing-on icon only when the member shares location and the flag is set, or the
            // paused icon when the member does not share. Any other state hides all four.
            boolean pendingVisible = mMember.getState() == FamilyMember.State.INVITED;
            boolean forgotVisible = mMember.getState() == FamilyMember.State.STALE;
            boolean locationSharingVisible = mMember.getState() == FamilyMember.State.ACTIVE;

            pendingIcon.setVisibility(pendingVisible ? VISIBLE : GONE);
            locationStaleIcon.setVisibility(forgotVisible ? VISIBLE : GONE);
            locationSharingOnIcon.setVisibility(locationSharingVisible
                    && mMember.features.shareLocation && mShowLocationSharingOnIcon ? VISIBLE : GONE);

            locationPausedIcon.setVisibility(locationSharingVisible
                    && !mMember.features.shareLocation ? VISIBLE : GONE);
        }
    }
}
