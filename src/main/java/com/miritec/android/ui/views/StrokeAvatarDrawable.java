/*
 * Draws the round avatar from the superclass inside a circular stroke and can turn the result into
 * a Google Maps marker bitmap. draw clips the avatar inside a stroke-width inset and then strokes
 * a circle in the primary color when selected, or in white otherwise. The intrinsic size adds the
 * stroke on every side, and toBitmapDescriptor renders at that size so the stroke fits. The stroke
 * paint and sizes are static and loaded once for all instances.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.belroria.android.c.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.views.RoundAvatarDrawable;

public class StrokeAvatarDrawable extends RoundAvatarDrawable {
    private static int sSelectedStrokeColor;
    private static Paint sStrokePaint;
    private static int sStrokeSize;

    public StrokeAvatarDrawable(Context context, int variant) {
        super(context, variant);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = canvas.getClipBounds();
        // Only the smaller side is used, so on non-square bounds the circle sits in the square at
        // the top left corner.
        int size = Math.min(bounds.width(), bounds.height());
        int offset = size / 2;
        // Example with 100x100 bounds and a stroke size of 4: offset is 50, innerSize is 92,
        // innerOffset is 46, and the radius is 46+2-1=47. The 5px paint then covers radii 44.5 to
        // 49.5, which overlaps the edge of the clipped avatar.
        int innerSize = size - (sStrokeSize * 2);
        int innerOffset = innerSize / 2;

        // Clip inside the stroke and draw the avatar.
        canvas.save();
        // Saving before the clip and restoring after it keeps the clip away from the stroke drawn
        // next.
        canvas.clipRect(
            bounds.left + sStrokeSize,
            bounds.top + sStrokeSize,
            bounds.right - sStrokeSize,
            bounds.bottom - sStrokeSize);
        super.draw(canvas);
        canvas.restore();

        // Draw the stroke on the perimeter.
        sStrokePaint.setColor(isSelected() ? sSelectedStrokeColor : Color.WHITE);
        canvas.drawCircle(
            bounds.left + offset,
            bounds.top + offset,
            innerOffset + (sStrokeSize / 2) - 1,
            sStrokePaint
        );
    }

    @Override
    public int getIntrinsicHeight() {
        // The stroke is added on both sides, so the avatar keeps its full size inside the ring.
        return super.getIntrinsicHeight() + (sStrokeSize * 2);
    }

    @Override
    public int getIntrinsicWidth() {
        return super.getIntrinsicWidth() + (sStrokeSize * 2);
    }

    @Override
    protected boolean hasLoadedResources() {
        return super.hasLoadedResources() && sStrokePaint != null;
    }

    @Override
    protected void loadResources(Resources res) {
        super.loadResources(res);
        // As in the other avatar drawables, loading is skipped once sStrokePaint exists.
        if (!hasLoadedResources()) {
            sStrokeSize = res.getDimensionPixelSize(R.dimen.grape_map_avatar_stroke);
            sSelectedStrokeColor = res.getColor(R.color.grape_primary);
            sStrokePaint = new Paint();
            sStrokePaint.setAntiAlias(true);
            sStrokePaint.setStyle(Paint.Style.STROKE);
            // The paint is one pixel wider than the inset, so the ring overlaps the avatar edge
            // and leaves no gap.
            sStrokePaint.setStrokeWidth(sStrokeSize + 1);
        }
    }

    /** Where the marker's position falls on the image, as fractions of its width and height. */
    public float getAnchorX() {
        return 0.5f;
    }

    public float getAnchorY() {
        return 0.5f;
    }

    public BitmapDescriptor toBitmapDescriptor() {
        DensityUtils.ensureInitialized();
        // The bitmap has the intrinsic size and the canvas covers all of it, so draw gets those
        // clip bounds and the stroke fits inside the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
