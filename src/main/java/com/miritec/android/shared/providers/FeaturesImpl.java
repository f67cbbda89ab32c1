/*
 * A concrete feature store that refreshes flags from the network. update throttles requests and
 * guards against overlap with mUpdateInProgress, then starts an AsyncTask. The task fetches
 * experiments in the background only for authenticated users below the unauthorized-error limit.
 * Back on the main thread it applies any JSON through fromJson, clears the guard, and notifies the
 * listener.
 */
package com.miritec.android.shared.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import okhttp3.ResponseBody;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.ApiErrorTracker;
import com.miritec.android.shared.utils.DeviceCheck;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class FeaturesImpl extends FeaturesImplBase {

    private static final String LOG_TAG = "FeaturesImpl";
    /**
     * This is set before a task starts and cleared in onPostExecute. While it is true, further
     * update calls return immediately.
     */
    private boolean mUpdateInProgress;

    public FeaturesImpl(Context ctx, JSONObject json) {
        super(ctx, json);

        // Debug options load on debug-enabled devices or when the enableDebugOptions flag is
        // positive. The flag is read after super has applied the constructor JSON. The saved
        // debug-enabled preference defaults to false.
        if (DeviceCheck.isDebugEnabled(ctx) || (getFlag("enableDebugOptions") > 0)) {
            setupDebugFeatureMap(ctx);
            debugExperimentsEnabled = getDebugFeatureSharedPrefs(ctx)
                    .getBoolean("DEBUG_FEATURE_ENABLED_PREF", false);
        }
    }

    @Override
    protected void update(boolean forceUpdate, FeaturesContract.FeaturesUpdatedListener FeaturesUpdatedListener) {
        Logger.debug(LOG_TAG, "Check for updates...");
        if (mUpdateInProgress) return;

        SharedPreferences prefs = getFeatureSharedPrefs();
        long now = System.currentTimeMillis();
        // A missing preference reads as 0, so the elapsed time is huge and the first update always
        // fetches.
        long lastUpdated = prefs.getLong("pref_last_updated", 0);
        // refresh at most every 6 hours unless forced
        if (forceUpdate || now - lastUpdated > 21600000L) {
            mUpdateInProgress = true;
            Logger.debug(LOG_TAG, "Updating Feature flags from API...");
            new UpdateFeaturesTask(FeaturesUpdatedListener)
                    .execute();
        }
    }

    private class UpdateFeaturesTask extends AsyncTask<Void, Void, JSONObject> {

        private FeaturesContract.FeaturesUpdatedListener FeaturesUpdatedListener;

        protected UpdateFeaturesTask(FeaturesContract.FeaturesUpdatedListener FeaturesUpdatedListener) {
            this.FeaturesUpdatedListener = FeaturesUpdatedListener;
        }

        @Override
        protected JSONObject doInBackground(Void... none) {
            JSONObject features = null;

            // Returning null here skips fromJson, but onPostExecute still clears the guard and
            // notifies the listener.
            if (!SettingsPrefs.isAuthenticated(mContext)) {
                Logger.debug(LOG_TAG, "Not authenticated. Skipping...");
                return features;
            } else if (ApiErrorTracker.isUnauthorizedLimitReached(mContext)) {
                Logger.debug(LOG_TAG, "Ignoring Update Features api error 401 Count=" + ApiErrorTracker.getUnauthorizedErrorCount(mContext));
                return features;
            }

            try {
                Response<ResponseBody> response = Life360Platform.getInterface(mContext).getExperiments().execute();
                // A non-successful or null response leaves features null. Only a non-null response
                // is tracked, with its message and status code.
                if (response != null && response.isSuccessful()) {
                    String resultStr = response.body().string();
                    Logger.debug(LOG_TAG, "Response: " + resultStr);
                    features = new JSONObject(resultStr);
                } else {
                    if (response != null)
                        EventTracker.trackEvent(mContext, "experiments-request-error",
                                new String[]{
                                        "error", response.message(),
                                        "response-code", String.valueOf(response.code())
                                });
                }
            } catch (IOException | JSONException rError) {
                // Network and parse failures are tracked as the same event, carrying only the
                // exception message.
                EventTracker.trackEvent(mContext, "experiments-request-error", new String[]{
                        "error", rError.getMessage()
                });
            }
            return features;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result leaves the current flags untouched.
            if (result != null)
                fromJson(result);

            mUpdateInProgress = false;

            Logger.debug(LOG_TAG, "update completed!");

            // The listener fires after every completed task, including one that fetched nothing,
            // so callers cannot assume the flags changed.
            if (FeaturesUpdatedListener != null) {
                FeaturesUpdatedListener.featuresUpdated(mContext);
            }
        }
    }
}
