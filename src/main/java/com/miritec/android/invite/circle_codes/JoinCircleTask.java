/*
 * Runs a circle-code step off the main thread in one of two modes, chosen by which constructor
 * built the task. In lookup mode (circleId null) it returns a JoinCircleResult, or an ApiException
 * on failure. In join mode (circleId set) it returns null on success or a message string on
 * failure. doInBackground picks the mode by testing circleId, so that field is what ties each
 * constructor to its branch. Results reach the callback through BackgroundTask, whose result type
 * is Object, hence the raw callback casts.
 */
package com.miritec.android.invite.circle_codes;

import android.app.Activity;
import android.content.Context;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.circlecodes.models.CircleCodeInfo;

import java.io.IOException;

/**
 * Joining a circle by its code, in two steps. With a code alone (the code screen) it finds the
 * circle the code belongs to, a JoinCircleResult; a new user in onboarding joins it at once, others
 * confirm first. With the circle (the confirmation screen) it joins it, and results in null, or in
 * the message to show when the join failed.
 */
public class JoinCircleTask extends BackgroundTask<Void, Object> {
    private final Context context;
    private final String code;
    private final String circleId;
    private final boolean onboarding;

    @SuppressWarnings("unchecked")
    public JoinCircleTask(Activity activity, String code, boolean fromBranch, boolean onboarding,
                          BackgroundTask.BackgroundTaskCallback<JoinCircleResult> callback) {
        super(activity, true, (BackgroundTask.BackgroundTaskCallback) callback);
        this.context = activity.getApplicationContext();
        this.code = code;
        // A null circleId selects the lookup branch in doInBackground.
        this.circleId = null;
        this.onboarding = onboarding;
    }

    @SuppressWarnings("unchecked")
    public JoinCircleTask(Activity activity, BackgroundTask.BackgroundTaskCallback<String> callback, String circleId, String code) {
        super(activity, true, (BackgroundTask.BackgroundTaskCallback) callback);
        this.context = activity.getApplicationContext();
        this.code = code;
        this.circleId = circleId;
        this.onboarding = false;
    }

    @Override
    protected Object doInBackground(Void... params) {
        CircleCodeManager manager = CircleCodeManager.getInstance(context);
        // Join mode: a null return means joined, and a String is the text to show.
        if (circleId != null) {
            try {
                manager.joinCircle(circleId, code);
                return null;
            } catch (ApiException e) {
                return e.getMessage();
            } catch (IOException e) {
                // A network failure becomes the generic server-failure text rather than an
                // exception.
                return context.getString(R.string.server_fail);
            }
        }
        try {
            JoinCircleResult result = new JoinCircleResult();
            CircleCodeInfo info = manager.lookupCode(code);
            if (info == null) {
                return result;
            }
            result.circleId = info.circleId;
            // expiry is in seconds, so it is scaled to ms before comparing; e.g. expiry 5 becomes
            // 5000 ms, expired once the clock passes 5000.
            if (info.expiry * 1000 < System.currentTimeMillis()) {
                result.expired = true;
            } else if (CircleManager.getInstance(context).hasCircle(info.circleId)) {
                result.alreadyMember = true;
                result.message = context.getString(R.string.you_are_already_in_circle, info.circleName);
            } else {
                // Only onboarding joins here; otherwise success means just that the code is valid,
                // and the join is left to the second constructor's mode.
                if (onboarding) {
                    manager.joinCircle(info.circleId, code);
                }
                result.success = true;
            }
            return result;
        } catch (ApiException e) {
            return e;
        } catch (IOException e) {
            // IO failures are wrapped, so an error from lookup mode always comes back as an
            // ApiException.
            return new ApiException(context, e);
        }
    }
}
