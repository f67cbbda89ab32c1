/*
 * Keeps the server's partner JSON in private preferences and reads it back as PartnerData. b and g
 * both go through a, so all three agree on whether there is a partner.
 */
package com.miritec.android.partner;

import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.models.gson.PartnerData;

/**
 * The partner the user's premium comes with, as the server last named it (users/partner): whether
 * there is one (b) and its logo (g).
 */
public final class f {
    private static final String PREFS = "cobranding";
    private static final String KEY_PARTNER = "partner";

    private f() {
    }

    /** The partner data, or null when the user has no partner. */
    public static PartnerData a(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PARTNER, null);
        PartnerData data = json == null ? null : Life360Platform.getGson().fromJson(json, PartnerData.class);
        // A partner counts only when its active field is non-empty and not "0"; otherwise callers
        // get null, the same as when nothing is stored.
        return data != null && !TextUtils.isEmpty(data.active) && !"0".equals(data.active) ? data : null;
    }

    /** Keeps the partner data the server sent (JSON). */
    public static void a(Context context, String partnerJson) {
        // apply puts the value in memory at once and writes it to disk later, so a read straight
        // afterwards already sees the new data.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PARTNER, partnerJson).apply();
    }

    /** Whether the app shows a partner's brand. */
    public static boolean b(Context context) {
        return a(context) != null;
    }

    /** The URL of the partner's logo for this screen's density; null without a partner. */
    public static String g(Context context) {
        PartnerData data = a(context);
        if (data == null || data.assets == null) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // The thresholds map density to an asset: 3.5 gives xxh, 2.625 gives xh, 1.5 gives h, and
        // 1.0 or 0.75 give m.
        return density >= 3 ? data.assets.xxhImageUrl : density >= 2 ? data.assets.xhImageUrl
                : density >= 1.5 ? data.assets.hImageUrl : data.assets.mImageUrl;
    }
}
