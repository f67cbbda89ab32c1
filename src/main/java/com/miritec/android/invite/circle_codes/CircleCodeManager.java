package com.miritec.android.invite.circle_codes;

import android.app.Activity;
import android.content.Context;

import com.belroria.android.c.R;
import com.miritec.account.BranchStartMode;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.circlecodes.models.CircleCodeGetResult;
import com.miritec.circlecodes.models.CircleCodeInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * The invite codes of the user's circles, as the API last gave them.
 */
public class CircleCodeManager {
    private static CircleCodeManager instance;
    private final Map<String, CircleCodeInfo> codesByCircle = new HashMap<>();
    /** The invite link's code, circle id and how the app was started; null when none came. */
    private String[] invite;

    private final Context context;

    private CircleCodeManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CircleCodeManager getInstance(Context context) {
        if (instance == null) {
            instance = new CircleCodeManager(context);
        }
        return instance;
    }

    /**
     * Gets the circle's active code from the API, or has it make one when there is none, and hands
     * the result to the callback on the main thread.
     */
    public void getCode(Activity activity, final String circleId, BackgroundTask.BackgroundTaskCallback<CircleCodeGetResult> callback) {
        new BackgroundTask<Void, CircleCodeGetResult>(activity, false, callback) {
            @Override
            protected CircleCodeGetResult doInBackground(Void... params) {
                return fetchCode(circleId);
            }
        }.execute();
    }

    private CircleCodeGetResult fetchCode(String circleId) {
        CircleCodeGetResult result = new CircleCodeGetResult();
        try {
            Response<CircleCodeInfo> response = Life360Platform.getInterface(context).getActiveCircleCode(circleId).execute();
            if (response.code() == 404) {
                response = Life360Platform.getInterface(context).generateCircleCode(circleId).execute();
                result.isNewCode = true;
            }
            if (!response.isSuccessful() || response.body() == null) {
                result.error = Life360Platform.getErrorMessage(context, response);
                return result;
            }
            CircleCodeInfo info = response.body();
            synchronized (this) {
                codesByCircle.put(circleId, info);
            }
            result.code = info.code;
            result.expiry = info.expiry;
            result.message = context.getString(R.string.circle_code_share_message, info.circleName, info.code);
        } catch (IOException e) {
            result.error = context.getString(R.string.server_fail);
        }
        return result;
    }

    /** Keeps the circle code of an invite link, for the join screens. */
    public synchronized void setInvite(String code, String circleId, BranchStartMode startMode) {
        invite = new String[]{code, circleId, startMode.name()};
    }

    /** Forgets the codes, at sign-out. */
    public synchronized void clear() {
        codesByCircle.clear();
        invite = null;
    }
}
