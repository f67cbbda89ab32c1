/*
 * Static helpers for the map widget. getStaticMapUrl() gives the base address of the static map
 * service, which a setting can replace. renderMap() puts the member's marker at the centre of a
 * map bitmap that has already been fetched. Because the marker always goes at the exact centre,
 * the map passed in has to be centred on the member.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.ImageUtils;
import com.miritec.android.ui.family.AvatarLoader;

/**
 * Draws the map widget's picture: the static map around a member, with the member's photo (or a
 * round marker without one) on the map's centre, where the member is.
 */
public final class MapWidgetRenderer {
    /** The setting that points the widget's static maps elsewhere, as the API's URL setting does. */
    public static final String PREF_STATIC_MAP_URL = "pref_key_debug_static_map_url";

    private MapWidgetRenderer() {
    }

    /** Where static map pictures come from: the setting, else the maps service. */
    public static String getStaticMapUrl(Context context) {
        // When the setting is absent, the address of the public static map service is returned.
        return SettingsPrefs.getString(context, PREF_STATIC_MAP_URL, "http://maps.googleapis.com/maps/api/staticmap");
    }

    /** A copy of the map with the member drawn at its centre; 40dp across at this density. */
    public static Bitmap renderMap(Context context, Bitmap map, AvatarLoader avatarLoader, FamilyMember member, int densityDpi) {
        // The drawing goes onto a mutable copy, so the caller's map bitmap is left unchanged.
        Bitmap result = map.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Converts dp to pixels from densityDpi, where 160 means one pixel per dp: at 320 dpi the
        // marker is 80 pixels across.
        float size = 40 * densityDpi / 160f;
        // The top-left corner that centres the marker: a map 300 pixels wide and a marker of 80
        // give a left of 110.
        float left = (result.getWidth() - size) / 2;
        float top = (result.getHeight() - size) / 2;
        Bitmap avatar = avatarLoader.loadAvatar(context, member.getId());
        if (avatar != null) {
            // The size is cut to whole pixels for scaling, while left and top keep their
            // fractions.
            Bitmap round = ImageUtils.toCircle(Bitmap.createScaledBitmap(avatar, (int) size, (int) size, true), true);
            canvas.drawBitmap(round, left, top, null);
        } else {
            Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
            marker.setColor(Color.rgb(0x6B, 0x3F, 0xA0));
            // Without a photo only a plain filled circle is drawn, with no initial, unlike
            // FamilyMemberDrawable.
            canvas.drawCircle(left + size / 2, top + size / 2, size / 2, marker);
        }
        return result;
    }
}
