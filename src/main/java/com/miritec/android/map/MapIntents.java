package com.miritec.android.map;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.shared.ui.MainMapActivity;

/**
 * The main map screen's state that the rest of the app reads, and the intents that open it.
 */
public class MapIntents {
    /** Whether the map is showing; cleared when the app goes to the background. */
    public static boolean active;

    /** Opens the map on the member of that circle. */
    public static Intent createMemberIntent(Context context, String memberId, String circleId) {
        return MainMapActivity.createMainMapIntent(context)
                .putExtra(".CustomIntent.EXTRA_MEMBER_ID", memberId)
                .putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
    }
}
