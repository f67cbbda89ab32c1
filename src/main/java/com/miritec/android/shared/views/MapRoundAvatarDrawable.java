/*
 * Map-marker drawable that draws the inherited stroked avatar in a clipped square, with an arrow
 * beneath and a shadow drawn behind both. The shadow, arrow, paint and offsets are static and
 * loaded once. The shadow bitmap's size is the intrinsic size used when toBitmapDescriptor renders
 * the marker for the Maps API.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.belroria.android.c.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.miritec.android.ui.views.StrokeAvatarDrawable;

public class MapRoundAvatarDrawable extends StrokeAvatarDrawable {
    private static Bitmap sShadowBitmap;
    private static Bitmap sArrowBitmap;
    private static int sArrowOffset;
    private static int sShadowOffset;
    private static Paint sShadowPaint;

    public MapRoundAvatarDrawable(Context c, int resourceId) {
        super(c, resourceId);
    }

    @Override
    protected void loadResources(Resources res) {
        super.loadResources(res);

        // Shared statics are decoded only when hasLoadedResources finds the shadow missing, which
        // is normally on the first instance.
        if (!hasLoadedResources()) {
            sShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.img_avatar_shadow);
            sArrowBitmap = BitmapFactory.decodeResource(res, R.drawable.img_avatar_arrow);

            sShadowPaint = new Paint();
            sShadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

            sArrowOffset = res.getDimensionPixelSize(
                    R.dimen.grape_map_avatar_arrow_offset);
            sShadowOffset = res.getDimensionPixelSize(
                    R.dimen.grape_map_avatar_shadow_offset);
        }
    }

    @Override
    protected boolean hasLoadedResources() {
        return super.hasLoadedResources() && sShadowBitmap != null;
    }

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic size is the shadow bitmap's, so the shadow must be decoded before these are
        // queried.
        return sShadowBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return sShadowBitmap.getHeight();
    }

    @Override
    public void draw(Canvas c) {
        int availableWidth = this.getBounds().width();
        int fullWidth = availableWidth / 2;
        int rawWidth = super.getIntrinsicWidth();
        int rawFullWidth = rawWidth / 2;
        c.save();
        // Clips the avatar to a rawWidth square centred horizontally and one shadow offset down;
        // bounds width 100, rawWidth 60 and offset 4 give x 20..80 and y 4..64.
        c.clipRect(fullWidth - rawFullWidth,
                   sShadowOffset,
                   fullWidth + rawFullWidth,
                   sShadowOffset + rawWidth);
        super.draw(c);
        c.restore();
        // The arrow's top sits sArrowOffset above the avatar's bottom edge, which is 64 in the
        // example above.
        c.drawBitmap(sArrowBitmap,
                     fullWidth - sArrowBitmap.getWidth() / 2,
                     rawWidth - sArrowOffset + sShadowOffset,
                     null);
        // Drawn last with DST_OVER, the shadow fills only pixels that are still empty and so
        // appears behind the avatar and arrow.
        c.drawBitmap(sShadowBitmap,
                     fullWidth - sShadowBitmap.getWidth() / 2,
                     0,
                     sShadowPaint);
    }

    @Override
    public BitmapDescriptor toBitmapDescriptor() {
        return BitmapDescriptorFactory.fromBitmap(toBitmap());
    }
}
