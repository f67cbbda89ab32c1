/*
 * Keeps one process-wide instance that caches circle codes by circle id and holds the provider for
 * a code brought by an invite link. getCode runs fetchCode off the main thread, while lookupCode
 * and joinCircle block and are left to callers in this package to run in the background. The cache
 * and the provider are guarded by the instance's lock, and network calls run outside it. clear
 * resets both at sign-out.
 */
package com.miritec.android.invite.circle_codes;

import android.app.Activity;
import android.content.Context;

import com.belroria.android.c.R;
import com.miritec.account.BranchStartMode;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.circlecodes.CircleCodeProvider;
import com.miritec.circlecodes.models.CircleCodeGetResult;
import com.miritec.circlecodes.models.CircleCodeInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Circle codes: the codes of the user's circles and of the circles found by a code, as the API
 * last gave them; joining a circle by its code; the code an invite link brought (the provider).
 */
public class CircleCodeManager {
    /**
     * The single instance, made on the first getInstance call.
     */
    private static CircleCodeManager instance;
    /**
     * Filled by fetchCode and lookupCode, read by getCodeInfo and emptied by clear. It is touched
     * only under this object's lock.
     */
    private final Map<String, CircleCodeInfo> codesByCircle = new HashMap<>();
    /**
     * clear replaces this rather than emptying it, so read it through getProvider.
     */
    private CircleCodeProvider provider = new CircleCodeProvider();

    private final Context context;

    private CircleCodeManager(Context context) {
        // Keeps the application context, so the singleton does not hold an activity.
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
            // A 404 means the circle has no active code, so one is generated and the result is
            // marked new. isNewCode stays true even if generating then fails.
            if (response.code() == 404) {
                response = Life360Platform.getInterface(context).generateCircleCode(circleId).execute();
                result.isNewCode = true;
            }
            // Any non-success response, or an empty body, ends here with the server's message in
            // error and the code left unset.
            if (!response.isSuccessful() || response.body() == null) {
                result.error = Life360Platform.getErrorMessage(context, response);
                return result;
            }
            CircleCodeInfo info = response.body();
            // Only the map write holds the lock; the blocking calls above run without it.
            synchronized (this) {
                codesByCircle.put(circleId, info);
            }
            result.code = info.code;
            result.expiry = info.expiry;
            // The share message is built from the circle's name and the code through the string
            // resource.
            result.message = context.getString(R.string.circle_code_share_message, info.circleName, info.code);
        } catch (IOException e) {
            // A network failure sets a fixed text as the error.
            result.error = context.getString(R.string.server_fail);
        }
        return result;
    }

    /** The circle a code belongs to, with its first members; null when no code was looked up for it. */
    public synchronized CircleCodeInfo getCodeInfo(String circleId) {
        return codesByCircle.get(circleId);
    }

    public synchronized CircleCodeProvider getProvider() {
        return provider;
    }

    /**
     * The circle whose active code this is (kept for getCodeInfo); null when no circle has it.
     * Blocks.
     */
    CircleCodeInfo lookupCode(String code) throws IOException, ApiException {
        Response<ResponseBody> response = Life360Platform.getInterface(context).lookupCircleIdForCode(code).execute();
        // A 404 means no circle has the code, and it is returned as null rather than thrown.
        if (response.code() == 404) {
            return null;
        }
        if (!response.isSuccessful() || response.body() == null) {
            throw Life360Platform.createApiException(context, response);
        }
        // The whole body is read as raw text and parsed with the platform's Gson into
        // CircleCodeInfo.
        CircleCodeInfo info = Life360Platform.getGson().fromJson(response.body().string(), CircleCodeInfo.class);
        synchronized (this) {
            // Stored under the circle id from the reply, so getCodeInfo finds it by circle.
            codesByCircle.put(info.circleId, info);
        }
        return info;
    }

    /** Joins the circle with its code, then takes the user's circles anew with it as the active one. Blocks. */
    void joinCircle(String circleId, String code) throws IOException, ApiException {
        Response<Void> response = Life360Platform.getInterface(context).joinCircleWithCode(circleId, code).execute();
        if (!response.isSuccessful()) {
            throw Life360Platform.createApiException(context, response);
        }
        // The circle list is fetched again after joining. If that fetch fails, the join still
        // stands and nothing is thrown.
        Response<Circles> circles = Life360Platform.getInterface(context).getCircles().execute();
        if (circles.isSuccessful() && circles.body() != null) {
            CircleManager manager = CircleManager.getInstance(context);
            manager.setCircles(circles.body());
            // Called after setCircles, so the joined circle is already among the circles when it
            // is made active.
            manager.setActiveCircle(circleId);
        }
    }

    /** Keeps the circle code of an invite link, for the join screens: the inviter's own code. */
    public void setInvite(String code, String circleId, BranchStartMode startMode) {
        CircleCodeInfo info = new CircleCodeInfo();
        info.code = code;
        info.circleId = circleId;
        // Marks a code that came from a link as a guaranteed match.
        info.matchGuaranteed = true;
        // Goes through getProvider, so after clear the new provider receives the code.
        getProvider().setCode(info, false);
    }

    /** Forgets the codes, at sign-out. */
    public synchronized void clear() {
        codesByCircle.clear();
        provider = new CircleCodeProvider();
    }
}
