/*
 * Runs the invitation acceptance off the main thread: it accepts the invite, clears the
 * pending-invite flag, then makes the invite's circle the active one. The result is null on
 * success and the ApiException itself on failure, returned rather than thrown.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.managers.AppStateManager;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;

/**
 * Joins the invited user to the invitation's circle: accepts the invitation and makes the circle
 * the active one. A refused invitation ends in its ApiException.
 */
public class OnboardingTask extends BackgroundTask<Void, Object> {
    private final Activity activity;
    private final PendingInvite invite;

    @SuppressWarnings("unchecked")
    public OnboardingTask(Activity activity, PendingInvite invite, BackgroundTaskCallback<Void> callback) {
        // The callback is passed as a raw type because the task's result type is Object, not Void;
        // that is why the unchecked warning is suppressed.
        super(activity, true, (BackgroundTaskCallback) callback);
        this.activity = activity;
        this.invite = invite;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            invite.accept(activity);
            // The flag is cleared only after accept returns, so a refused invitation stays
            // pending.
            AppStateManager.setPendingCircleInvite(activity, false);
            CircleManager.getInstance(activity).setActiveCircle(invite.getCircle().getId());
            return null;
        } catch (ApiException e) {
            return e;
        }
    }
}
