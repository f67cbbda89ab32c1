/*
 * Draws a map marker: the pin is copied into a new ARGB bitmap of its own size, and the avatar is
 * painted on top through a circular shader.
 */
package com.miritec.koko.base_ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Map marker images.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * The pin with the avatar in it: the avatar, cut round, fills the pin's width (less a tenth on
     * each side) at its top.
     */
    public static Bitmap createAvatar(Bitmap avatar, Bitmap pin) {
        Bitmap marker = Bitmap.createBitmap(pin.getWidth(), pin.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(marker);
        canvas.drawBitmap(pin, 0, 0, null);
        // For a 100-pixel-wide pin, inset is 10 and size is 80, so the circle's centre is (50, 50)
        // and its radius is 40; the width sets both axes.
        float inset = pin.getWidth() / 10f;
        float size = pin.getWidth() - 2 * inset;
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so a 200x100 avatar gets 0.4 and 0.8 and is stretched to
        // the 80-pixel square. postTranslate then shifts it by the inset in pin pixels, unscaled.
        matrix.setScale(size / avatar.getWidth(), size / avatar.getHeight());
        matrix.postTranslate(inset, inset);
        BitmapShader shader = new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(inset + size / 2, inset + size / 2, size / 2, paint);
        return marker;
    }
}
