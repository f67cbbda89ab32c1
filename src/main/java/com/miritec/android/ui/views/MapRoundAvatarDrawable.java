/*
 * Draws the parent avatar drawable as a map marker: the avatar clipped to a square, an arrow
 * bitmap below it, and a shadow bitmap behind both. The shadow, arrow, paint and pixel offsets are
 * static, so every instance shares them. They are loaded once by loadResources and assumed present
 * by draw and the intrinsic-size methods. The shadow bitmap sets the overall size, while the
 * parent's intrinsic width sets the avatar square. toBitmapDescriptor renders the drawable for use
 * as a map marker icon.
 */
package com.miritec.android.ui.views;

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

public class MapRoundAvatarDrawable extends StrokeAvatarDrawable {

    /**
     * Returned by getAnchorX and getAnchorY as fractions, from 0 to 1, of the image width and
     * height.
     */
    private static final float ANCHOR_X = 0.5f;
    private static final float ANCHOR_Y = 0.87f;

    private static Bitmap sShadowBitmap;
    private static int sShadowOffset;

    private static Bitmap sArrowBitmap;
    private static int sArrowOffset;

    private static Paint sShadowPaint;

    public MapRoundAvatarDrawable(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        int canvasCenterX = getBounds().width() / 2;
        int drawableSize = super.getIntrinsicWidth();
        int drawableHalfSize = drawableSize / 2;

        // The clip is saved and restored so it limits only the parent's drawing and not the arrow
        // or shadow.
        canvas.save();
        // Centres a square of the parent's intrinsic width horizontally, pushed down by
        // sShadowOffset.
        canvas.clipRect(canvasCenterX - drawableHalfSize, sShadowOffset, canvasCenterX + drawableHalfSize, sShadowOffset + drawableSize);
        super.draw(canvas);
        canvas.restore();
        // The arrow's top sits sArrowOffset pixels above the avatar's bottom edge, so the two
        // overlap; with a size of 100, an arrow offset of 10 and a shadow offset of 4, y = 94.
        canvas.drawBitmap(sArrowBitmap, canvasCenterX - sArrowBitmap.getWidth() / 2, drawableSize - sArrowOffset + sShadowOffset, null);

        // DST_OVER paints the shadow only beneath pixels already drawn, so it is drawn last but
        // appears behind the avatar and arrow.
        canvas.drawBitmap(sShadowBitmap, 0, 0, sShadowPaint);
    }

    /**
     * @return Value between 0 and 1.
     */
    public float getAnchorX() {
        return ANCHOR_X;
    }

    public float getAnchorY() {
        return ANCHOR_Y;
    }

    @Override
    public int getIntrinsicHeight() {
        return sShadowBitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return sShadowBitmap.getWidth();
    }

    @Override
    protected boolean hasLoadedResources() {
        return super.hasLoadedResources() &&
                sShadowBitmap != null;
    }

    @Override
    protected void loadResources(Resources resources) {
        super.loadResources(resources);

        // Decodes only when the shadow bitmap, or the parent's resources, are missing, so the
        // shared static bitmaps are not decoded again for each instance.
        if (!hasLoadedResources()) {
            sShadowBitmap = BitmapFactory.decodeResource(resources, R.drawable.img_avatar_shadow);
            sArrowBitmap = BitmapFactory.decodeResource(resources, R.drawable.img_avatar_arrow);

            sShadowPaint = new Paint();
            sShadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

            sArrowOffset = resources.getDimensionPixelSize(R.dimen.grape_map_avatar_arrow_offset);
            sShadowOffset = resources.getDimensionPixelSize(R.dimen.grape_map_avatar_shadow_offset);
        }
    }
    
    @Override
    public BitmapDescriptor toBitmapDescriptor() {
        return BitmapDescriptorFactory.fromBitmap(toBitmap());
    }
}
