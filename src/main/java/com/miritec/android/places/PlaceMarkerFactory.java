/*
 * Draws a square ARGB bitmap of a round place badge: a disc and a ring of the opposite colour,
 * with the name's first letter on top in the ring's colour. Sizes are given in dp and scaled by
 * the screen density. The selected flag only picks which colour resource is used.
 */
package com.miritec.android.places;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.belroria.android.c.R;

/**
 * A place's map marker: a round badge with the first letter of its name; places with alerts
 * (geofences) are filled, other places are outlined. A selected marker is drawn in the darker
 * shade.
 */
public final class PlaceMarkerFactory {

    private PlaceMarkerFactory() {
    }

    public static Bitmap createMarkerBitmap(Resources resources, String name, boolean geofence, boolean selected,
                                     int sizeDp, int strokeDp) {
        float density = resources.getDisplayMetrics().density;
        // Rounded and kept at least 1 px, since a bitmap of zero width cannot be created; e.g. 40
        // dp at density 2.0 gives 80 px.
        int size = Math.max(1, Math.round(sizeDp * density));
        float stroke = strokeDp * density;
        int color = ResourcesCompat.getColor(resources,
                selected ? R.color.grape_primary_80_transp : R.color.grape_primary, null);
        int white = ResourcesCompat.getColor(resources, R.color.white, null);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        paint.setColor(geofence ? color : white);
        canvas.drawCircle(center, center, center, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(geofence ? white : color);
        // The ring's radius is pulled in by half the stroke so its outer edge lands on the bitmap
        // edge; e.g. size 80 and a 4 px stroke give radius 38.
        canvas.drawCircle(center, center, center - stroke / 2f, paint);

        if (!TextUtils.isEmpty(name)) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(geofence ? white : color);
            text.setTextSize(size / 2f);
            text.setTextAlign(Paint.Align.CENTER);
            String letter = name.substring(0, 1).toUpperCase();
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyph's box is centred on the disc.
            canvas.drawText(letter, center, center - (text.descent() + text.ascent()) / 2f, text);
        }
        return bitmap;
    }
}
