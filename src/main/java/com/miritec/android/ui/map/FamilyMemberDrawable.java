/*
 * Draws a family member's marker into a square of size pixels. It draws the photo scaled into a
 * circle, or a filled circle with the first initial in white, and adds a white ring when the
 * member is selected. Photo, initial and size are fixed in the constructor, so a change of
 * selection needs a new drawable. toBitmapDescriptor() draws it once into a bitmap to use as a map
 * marker icon.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.utils.ImageUtils;
import com.miritec.android.ui.family.AvatarLoader;

/**
 * A member on the map: the member's photo in a circle, or the first initial on a round marker
 * without one; selected, it has a ring around it. toBitmapDescriptor() makes a map marker of it.
 */
public class FamilyMemberDrawable extends Drawable {
    private final Bitmap avatar;
    private final String initial;
    private final boolean selected;
    private final int size;
    /**
     * One paint serves the fill, the text and the ring; draw() sets its style and colour before
     * each use, and any alpha or filter set on it applies to all three.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FamilyMemberDrawable(Context context, FamilyMember member, boolean selected) {
        // The photo is fetched once here; null means the member has none, and the initial is drawn
        // instead.
        Bitmap photo = new AvatarLoader().loadAvatar(context, member.getId());
        // 40dp converted to pixels: at density 2.0 that is 80. The cast drops fractions, so
        // density 1.33 gives 53.
        this.size = (int) (40 * context.getResources().getDisplayMetrics().density);
        this.avatar = photo == null ? null : ImageUtils.toCircle(Bitmap.createScaledBitmap(photo, size, size, true), true);
        String first = member.getFirstName();
        // A missing or empty first name gives an empty initial, so only the coloured circle shows.
        this.initial = first == null || first.isEmpty() ? "" : first.substring(0, 1).toUpperCase();
        this.selected = selected;
    }

    @Override
    public void draw(Canvas canvas) {
        // Everything is drawn from the origin rather than from getBounds(), so the drawable
        // expects bounds at 0,0 that are size pixels square.
        float radius = size / 2f;
        if (avatar != null) {
            canvas.drawBitmap(avatar, 0, 0, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(0x6B, 0x3F, 0xA0));
            canvas.drawCircle(radius, radius, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline is lowered by half of ascent plus descent to centre the text
            // vertically. Ascent is negative, so with ascent -30 and descent 8 the baseline sits
            // 11 pixels below the centre.
            canvas.drawText(initial, radius, radius - (paint.ascent() + paint.descent()) / 2, paint);
        }
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is a sixteenth of the size, and the radius shrinks by half that width so
            // the whole ring stays inside the square. For 80 pixels the stroke is 5 and the radius
            // 37.5.
            paint.setStrokeWidth(size / 16f);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(radius, radius, radius - size / 32f, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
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
        // Translucent because the corners outside the circle are left transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public BitmapDescriptor toBitmapDescriptor() {
        // A new bitmap on each call, transparent until drawn on and sized to the drawable.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Bounds are made to match the bitmap before drawing into it.
        setBounds(0, 0, size, size);
        draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
