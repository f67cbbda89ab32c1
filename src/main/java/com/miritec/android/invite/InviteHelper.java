/*
 * Static helpers for inviting: canInvite decides from the member and a circle feature whether the
 * member may invite, and launchInvite opens the circle-code share screen for a circle.
 */
package com.miritec.android.invite;

import android.app.Activity;
import android.content.Context;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;

/**
 * Inviting people into a circle: who may, and the screen that shares the circle's code.
 */
public final class InviteHelper {

    /**
     * Prevents instances; only the static methods are used.
     */
    private InviteHelper() {
    }

    /** Admins may invite; other members only where circle codes are open to them. */
    public static boolean canInvite(Context context, FamilyMember member) {
        // An admin passes without the feature being checked. For anyone else, the feature of the
        // active circle decides, not the member's own circle.
        return member.isAdmin || Features.isEnabledForActiveCircle(context, Features.FEATURE_CIRCLE_CODES_NON_ADMIN);
    }

    /**
     * Opens the circle code to share; isOnboarding marks the first-use flow. The code screen has
     * no use for the two other flags of the invite flows.
     */
    public static void launchInvite(Activity activity, String circleId, boolean isOnboarding, boolean flag2, boolean flag3) {
        CircleCodeShareActivity.start(activity, circleId, isOnboarding);
    }
}
