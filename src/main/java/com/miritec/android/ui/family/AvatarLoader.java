/*
 * Looks the member up by id through CircleManager and reads the stored bitmap keyed by the
 * member's avatar value from AvatarStore; getBitmap makes the same call under another name.
 */
package com.miritec.android.ui.family;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.utils.AvatarStore;

/**
 * A member's photo as the app has it stored (AvatarStore), found by the member's id in the
 * circles the app knows; null when the member has none stored.
 */
public class AvatarLoader {

    public Bitmap loadAvatar(Context context, String userId) {
        FamilyMember member = CircleManager.getInstance(context).getFamilyMember(userId);
        // An unknown id or a member with no avatar value returns null without touching the store.
        if (member == null || TextUtils.isEmpty(member.avatar)) {
            return null;
        }
        return AvatarStore.getStoredAvatar(context, member.avatar);
    }

    public Bitmap getBitmap(Context context, String userId) {
        return loadAvatar(context, userId);
    }
}
