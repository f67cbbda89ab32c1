/*
 * Paints a bitmap through a shader into a rounded rectangle that fills the bounds. The image is
 * rescaled on every draw so it covers the bounds and stays centred.
 */
package com.miritec.android.shared.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A photo scaled to fill the bounds (centre-cropped) with rounded corners.
 */
public class RoundedAvatarDrawable extends Drawable {
    private final Bitmap bitmap;
    private final float cornerRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedAvatarDrawable(Bitmap bitmap, float cornerRadius) {
        this.bitmap = bitmap;
        this.cornerRadius = cornerRadius;
        // CLAMP repeats edge pixels beyond the bitmap, but after the covering scale the drawn
        // rectangle lies inside the image.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The larger ratio makes the image cover both directions: a 100×50 bitmap in 40×40 bounds
        // gives max(0.4, 0.8) = 0.8, so the image becomes 80×40.
        float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centres the scaled image; in that example the x offset is left + (40 - 80) / 2 = left -
        // 20, so 20 px are cut on each side.
        matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2);
        // Rebuilt each draw because the bounds can change between draws.
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawRoundRect(new RectF(bounds), cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
