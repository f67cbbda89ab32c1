/*
 * Map-marker drawable that draws the inherited stroked avatar in a clipped square, with an arrow
 * below it, a shadow behind what is already drawn, and a hat bitmap over the top-left corner. The
 * shadow, arrow, paint and offsets are static and loaded once, when hasLoadedResources reports
 * them missing. The hat is decoded again on every loadResources call from hatVariant. Intrinsic
 * size comes from the hat bitmap plus shadow offsets, and toBitmapDescriptor hands the rendered
 * bitmap to the Maps API.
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

public class HatMapRoundAvatarDrawable extends StrokeAvatarDrawable {
    private static Bitmap sShadowBitmap;
    private static Bitmap sArrowBitmap;
    /**
     * Shared by all instances, so it holds the hat of whichever instance last ran loadResources.
     */
    private static Bitmap hatBitmap;
    private static int sArrowOffset;
    private static int sShadowOffset;
    private static Paint sShadowPaint;

    public HatMapRoundAvatarDrawable(Context c, int hatVariant) {
        super(c, hatVariant);
    }

    @Override
    protected void loadResources(Resources res) {
        super.loadResources(res);
        loadHatBitmap(res);

        // hasLoadedResources also checks sShadowBitmap, so these statics are decoded once; a
        // decode that returns null makes the next call try again.
        if (!hasLoadedResources()) {
            sShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.img_avatar_shadow);
            sArrowBitmap = BitmapFactory.decodeResource(res, R.drawable.img_avatar_arrow);

            sShadowPaint = new Paint();
            // DST_OVER paints the shadow beneath pixels already on the canvas, so it never covers
            // the avatar or arrow.
            sShadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

            sArrowOffset = res.getDimensionPixelSize(
                    R.dimen.grape_map_avatar_arrow_offset);
            sShadowOffset = res.getDimensionPixelSize(
                    R.dimen.grape_map_avatar_shadow_offset);
        }
    }

    private void loadHatBitmap(Resources res) {
        // Variants 1 to 6 each select their own hat drawable; any other value falls back to the
        // same hat as variant 1.
        switch (hatVariant){
            case 1:
                hatBitmap = BitmapFactory.decodeResource(res, R.drawable.hat_santa);
                break;
            case 2:
                hatBitmap = BitmapFactory.decodeResource(res, R.drawable.hat_pilgrim);
                break;
            case 3:
                hatBitmap = BitmapFactory.decodeResource(res, R.drawable.hat_leprechaun);
                break;
            case 4:
                hatBitmap = BitmapFactory.decodeResource(res, R.drawable.hat_crown);
                break;
            case 5:
                hatBitmap = BitmapFactory.decodeResource(res, R.drawable.hat_bunny);
                break;
            case 6:
                hatBitmap = BitmapFactory.decodeResource(res, R.drawable.hat_puppy);
                break;
            default:
                hatBitmap = BitmapFactory.decodeResource(res, R.drawable.hat_santa);
        }
    }

    @Override
    protected boolean hasLoadedResources() {
        return super.hasLoadedResources() && sShadowBitmap != null;
    }

    @Override
    public int getIntrinsicWidth() {
        return hatBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        // Height is the hat bitmap's height plus two shadow offsets, while the width is the hat's
        // width alone.
        return hatBitmap.getHeight() + (sShadowOffset * 2);
    }

    @Override
    public void draw(Canvas c) {
        int availableWidth = this.getBounds().width();
        int fullWidth = availableWidth / 2;
        int rawWidth = super.getIntrinsicWidth();
        int rawFullWidth = rawWidth / 2;
        c.save();
        // Clips the avatar to a rawWidth square centred horizontally and starting three shadow
        // offsets down; bounds width 100, rawWidth 60 and offset 4 give x 20..80 and y 12..72.
        c.clipRect(fullWidth - rawFullWidth,
                   sShadowOffset * 3,
                   fullWidth + rawFullWidth,
                   sShadowOffset * 3 + rawWidth);
        super.draw(c);
        c.restore();
        // The arrow is centred, and its top overlaps the avatar's bottom by sArrowOffset under the
        // same three-offset shift, at 72 minus sArrowOffset in the example above.
        c.drawBitmap(sArrowBitmap,
                fullWidth - sArrowBitmap.getWidth() / 2,
                rawWidth - sArrowOffset + sShadowOffset * 3,
                null);
        c.drawBitmap(sShadowBitmap,
                fullWidth - sShadowBitmap.getWidth() / 2,
                sShadowOffset * 2,
                sShadowPaint);
        // The hat is drawn last at the origin, so it is painted over the avatar.
        c.drawBitmap(hatBitmap,
                0.0f,
                0.0f,
                null);
    }

    @Override
    public BitmapDescriptor toBitmapDescriptor() {
        return BitmapDescriptorFactory.fromBitmap(toBitmap());
    }
}
