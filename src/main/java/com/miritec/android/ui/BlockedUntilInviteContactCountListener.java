/*
 * Receives the result of the contact count that the continue button starts and logs it. It then
 * opens the code-sharing screen for the active circle with REQUEST_INVITE, so the outcome comes
 * back to BlockedUntilInviteActivity.
 */
package com.miritec.android.ui;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.Analytics;

/**
 * Opens the invitation of the active circle once the contacts are counted: sharing the circle's
 * code. A new code made there comes back as RESULT_OK, which opens the map.
 */
class BlockedUntilInviteContactCountListener implements BackgroundTask.BackgroundTaskCallback<Integer> {
    /**
     * The request code the sharing screen's result comes back with.
     */
    static final int REQUEST_INVITE = 1;

    private final BlockedUntilInviteActivity activity;

    BlockedUntilInviteContactCountListener(BlockedUntilInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackgroundTaskResult(Integer contactCount) {
        // A null count means the contacts could not be read.
        Analytics.logEvent("blocked-until-invite-contacts", "count", contactCount != null ? contactCount : -1);
        String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        // The circle id is read when the count finishes, so it is whichever circle is active at
        // that moment.
        activity.startActivityForResult(CircleCodeShareActivity.createIntent(activity, circleId, false), REQUEST_INVITE);
    }

    @Override
    public void onBackgroundTaskError(Exception error) {
        // A failed count takes the same path as an unreadable one: it is logged as -1 and the
        // invitation still opens.
        onBackgroundTaskResult(null);
    }

    /**
     * After a cancel nothing opens, and the user stays on the blocked screen.
     */
    @Override
    public void onBackgroundTaskCancelled() {
    }
}
