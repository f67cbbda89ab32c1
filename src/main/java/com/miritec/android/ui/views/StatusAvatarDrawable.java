/*
 * Adds a round status dot to the member avatar that the superclass draws, and may also grey out or
 * tint the whole avatar. setFamilyMember first resets the dot color, tint and color filter, then
 * sets them again from the member's state and from whether that member is the current user, and
 * finally hands the member to the superclass. draw paints the avatar and then, unless the color is
 * transparent, the dot near the upper right edge. The colors, sizes and paint are static, so all
 * instances share them and they are loaded only once.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.belroria.android.c.R;
import com.miritec.android.models.gson.FamilyMember;

/**
 * An avatar drawable with a status indicator for a family member.
 */
public class StatusAvatarDrawable extends RoundAvatarDrawable {
    private static int sErrorColor;
    private static int sOffColor;
    private static Paint sStatusPaint;
    private static int sStatusIconSize;
    private static int sStatusIconStrokeSize;

    /**
     * Color.TRANSPARENT means no dot is drawn.
     */
    private int mStatusColor;

    private final Context mContext;

    public StatusAvatarDrawable(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip bounds are read before drawing the avatar, so the dot is placed within the area
        // being drawn.
        Rect bounds = canvas.getClipBounds();
        super.draw(canvas);

        mMemberList.size();

        if (mStatusColor != Color.TRANSPARENT) {
            // Draw the indicator circle.
            int halfWidth = (int)((float)bounds.width() / 2.0f);
            int halfHeight = (int)((float)bounds.height()/ 2.0f);
            // -36 degrees, towards the upper right of the avatar.
            double radians = -0.6283185307179586;
            // The center lies on the ellipse that fits the bounds. For 100x100 bounds, cos gives
            // 0.809 and sin gives -0.588, so the center is (90, 21) after truncation; y points
            // down, which puts the dot near the top right.
            int centerX = halfWidth + (int)(Math.cos(radians) * halfWidth);
            int centerY = halfHeight + (int)(Math.sin(radians) * halfHeight);
            sStatusPaint.setColor(Color.WHITE);
            // The white circle is sStatusIconStrokeSize wider in diameter than the colored circle
            // drawn over it, which leaves a white ring of half that width around the dot.
            canvas.drawCircle(centerX, centerY, (sStatusIconSize + sStatusIconStrokeSize) / 2.0f, sStatusPaint);
            sStatusPaint.setColor(mStatusColor);
            canvas.drawCircle(centerX, centerY, (sStatusIconSize) / 2.0f, sStatusPaint);
        }
    }

    @Override
    protected boolean hasLoadedResources() {
        return super.hasLoadedResources() && sStatusPaint != null;
    }

    @Override
    protected void loadResources(Resources res) {
        super.loadResources(res);
        // The static fields are filled only while sStatusPaint is still null, so later instances
        // reuse the values loaded first.
        if (!hasLoadedResources()) {
            sOffColor = res.getColor(R.color.grape_status_off);
            sErrorColor = res.getColor(R.color.grape_status_error);
            sStatusIconSize = res.getDimensionPixelSize(R.dimen.grape_avatar_status_icon_size);
            sStatusIconStrokeSize = res.getDimensionPixelSize(R.dimen.grape_avatar_status_icon_stroke_size);
            sStatusPaint = new Paint();
            sStatusPaint.setAntiAlias(true);
        }
        // The error tint is set every time resources load; setFamilyMember clears it again and
        // puts it back only for the error state.
        DrawableCompat.setTint(this, sErrorColor);
    }

    @Override
    public void setFamilyMember(FamilyMember member) {
        // Everything is reset first, so a drawable reused for another member keeps no color, tint
        // or filter from the one before, and a null member ends up with all of them cleared.
        mStatusColor = Color.TRANSPARENT;
        DrawableCompat.setTint(this, Color.TRANSPARENT);
        setColorFilter(null);

        if (member != null) {
            // Determine if this is the current member or not
            boolean isCurrentUser = member.isCurrentUser(mContext);

            // Set the saturation to B&W if not us if stale.
            if (!isCurrentUser &&
                member.getState() == FamilyMember.State.STALE) {
                // A saturation of 0 turns the avatar black and white; the current user is never
                // greyed this way.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                setColorFilter(new ColorMatrixColorFilter(matrix));
            }

            FamilyMember.State state = member.getState();

            // The dot shows the off color for an active member who does not share location, or for
            // another member who is stale because of being logged out. For another member who is
            // stale for any other reason, the dot and the tint use the error color.
            if ((state == FamilyMember.State.ACTIVE && !member.features.shareLocation) ||
                (!isCurrentUser &&
                    (state == FamilyMember.State.STALE && member.issues.type == FamilyMember.Issues.Type.LOGGED_OUT))) {
                // Set the status indicator to off.
                mStatusColor = sOffColor;
            } else if (!isCurrentUser && state == FamilyMember.State.STALE) {
                // Set the status indicator and the tint to the error color.
                mStatusColor = sErrorColor;
                DrawableCompat.setTint(this, sErrorColor);
            }
        }
        super.setFamilyMember(member);
    }
}
