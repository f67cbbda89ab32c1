/*
 * A round avatar drawable that grays out a member who is stale and not the current user, or who is
 * not sharing location, then defers to RoundAvatarDrawable for everything else.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.miritec.android.core.models.gson.FamilyMember;

public class StatusAvatarDrawable extends RoundAvatarDrawable {
    private final Context mContext;

    public StatusAvatarDrawable(Context context, int size) {
        super(context, size);
        mContext = context;
    }

    @Override
    public void setFamilyMember(FamilyMember member) {
        // Tint and filter are cleared first, so a drawable reused for another member does not keep
        // the previous gray.
        DrawableCompat.setTint(this, Color.TRANSPARENT);
        setColorFilter(null);

        // Gray out stale members (other than the current user) and members not sharing their location.
        if (member != null && (!member.isCurrentUser(mContext) && member.getState() == FamilyMember.State.STALE ||
                member.features == null || !member.features.shareLocation)) {

            // Zero saturation renders every colour as gray. A member with no features object
            // counts as not sharing, even when it is the current user.
            ColorMatrix grayMatrix = new ColorMatrix();
            grayMatrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(grayMatrix));
        }

        super.setFamilyMember(member);
    }

    @Override
    public void draw(Canvas canvas) {
        // Ask the super class to draw us.
        super.draw(canvas);

        mMemberList.size();
    }
}
