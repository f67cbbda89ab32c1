/*
 * A Preference row for one FamilyMember in the family list. The activity's avatarLoader supplies
 * the photo each time the row is bound, and getMember lets the click listener find which member
 * was tapped.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.shared.utils.ImageUtils;

/**
 * One member in the family list: name, last update and the member's round photo.
 */
class MemberPreference extends Preference {
    private final FamilyPreferencesActivity activity;
    private final FamilyMember member;

    MemberPreference(Context context, FamilyPreferencesActivity activity, FamilyMember member) {
        super(context);
        this.activity = activity;
        this.member = member;
    }

    FamilyMember getMember() {
        return member;
    }

    @Override
    protected void onBindView(View view) {
        // super binds the title and summary first; the avatar is then set on the same row view.
        super.onBindView(view);
        ImageView avatar = (ImageView) view.findViewById(Ids.img_avatar);
        Bitmap photo = activity.avatarLoader.loadAvatar(getContext(), member.id);
        // With no photo loaded, the default member_photo drawable is set, which also replaces any
        // bitmap left from an earlier bind.
        if (photo != null) {
            avatar.setImageBitmap(ImageUtils.toCircle(photo, true));
        } else {
            avatar.setImageResource(Drawables.member_photo);
        }
    }
}
