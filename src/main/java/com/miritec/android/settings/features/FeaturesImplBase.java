/*
 * Keeps the current feature flags in memory as a map from feature name to Feature, mirrors the raw
 * JSON to a FeaturesDataProvider, and refreshes it from the server in the background. Construction
 * calls initialize, which takes given JSON, else the stored copy, else a forced network update.
 * update starts an UpdateFeaturesTask only when no other is running and, unless told to ignore it,
 * no sooner than six hours after the last successful fetch. The task's onPostExecute installs the
 * result through fromJson, stamps the time, broadcasts the change and clears the in-progress flag.
 * Flag lookups check debug experiment overrides before the stored map.
 */
package com.miritec.android.settings.features;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;

import com.miritec.android.logging.AppLogger;
import com.miritec.android.logging.DebugLog;
import com.miritec.android.settings.data.AppSettings;
import com.miritec.android.settings.features.debug.DebugFeaturesCore;
import com.miritec.android.settings.features.internal.Feature;
import com.miritec.android.settings.features.internal.FeaturesApi;
import com.miritec.android.settings.features.internal.FeaturesDataProvider;
import com.miritec.android.shared.api.ApiErrorTracker;
import com.miritec.android.shared.IntentFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

class FeaturesImplBase
{
    private static final String LOG_TAG = "FeaturesImplBase";
    /**
     * Set when a fetch starts and cleared only in onPostExecute, so a second update is turned away
     * unless forceFeatures is set.
     */
    private boolean mUpdateInProgress;
    /**
     * Null means not initialized; fromJson swaps in a whole new map instead of editing this one.
     */
    private HashMap<String, Feature> mFeatureMap;
    protected Context mContext;
    protected FeaturesDataProvider featuresDataProvider;
    protected final AppSettings appSettings;
    private FeaturesApi featuresApi;
    private DebugFeaturesCore debugFeaturesCore;

    // Check for updates after 6 hrs unless
    // an update is explicitly requested
    protected static final long API_CHECK_INTERVAL = 1000 * 60 * 60 * 6;

    protected FeaturesImplBase(Context context, JSONObject jsonObject, FeaturesDataProvider featuresDataProvider,
        AppSettings appSettings, FeaturesApi featuresApi, DebugFeaturesCore debugFeaturesCore)
    {
        DebugLog.debug(LOG_TAG, "New instance from process: " + Process.myPid());
        // The application context is stored and later used for the broadcast and logging after the
        // background fetch.
        mContext = context.getApplicationContext();
        this.appSettings = appSettings;
        this.featuresDataProvider = featuresDataProvider;
        this.featuresApi = featuresApi;
        this.debugFeaturesCore = debugFeaturesCore;
        // Runs last, after every dependency field is set, because the fallback paths read
        // featuresDataProvider and appSettings.
        initialize(jsonObject);
    }

    public void initialize(JSONObject jsonObject)
    {
        // A null or empty object falls through to the stored copy, so "{}" never clears the flags.
        if (jsonObject != null && jsonObject.length() != 0)
        {
            fromJson(jsonObject);
        }
        else
        {
            boolean loadedFromCache = false;
            String cachedJsonString = featuresDataProvider.getData();
            if (cachedJsonString != null)
            {
                try
                {
                    JSONObject cachedJson = new JSONObject(cachedJsonString);
                    fromJson(cachedJson);
                    loadedFromCache = true;
                }
                catch (JSONException e)
                {
                    DebugLog.error(LOG_TAG, "Error loading json from local cache");
                }
            }

            // Both a missing cache and unparseable cached text lead to a forced update that
            // ignores the six-hour interval.
            if (!loadedFromCache)
            {
                update(true);
            }
        }
    }

    protected boolean isInitialized()
    {
        return mFeatureMap != null;
    }

    DebugFeaturesCore getDebugFeaturesCore()
    {
        return debugFeaturesCore;
    }

    protected void fromJson(JSONObject jsonObject)
    {
        HashMap<String, Feature> featureMap = new HashMap<>();
        // Each top-level key whose value is a JSON object becomes one Feature; other values are
        // logged and skipped, so {"a":{...},"b":5} yields a map holding only "a".
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext())
        {
            String name = keys.next();
            DebugLog.debug(LOG_TAG, ">> " + name);
            JSONObject jsonFeature;
            try
            {
                jsonFeature = jsonObject.getJSONObject(name);
            }
            catch (JSONException e)
            {
                DebugLog.error(LOG_TAG, "Error! in parsing json for a feature: " + e.toString());
                continue;
            }
            Feature feature = new Feature(jsonFeature);
            featureMap.put(name, feature);
        }
        DebugLog.debug(LOG_TAG, "Parsed features from json");
        mFeatureMap = featureMap;
        String jsonString = jsonObject.toString();

        // The whole input is stored, skipped keys included, so a later initialize from storage
        // parses the same text and skips them again.
        featuresDataProvider.setData(jsonString);
    }

    @Override
    public String toString()
    {
        if (mFeatureMap != null)
            return "Size=" + mFeatureMap.size() + " :" + mFeatureMap.toString();
        else
            return "Null Feature Map";
    }

    protected void clear()
    {
        DebugLog.debug(LOG_TAG, "Clear stored Feature flags, PID: " + Process.myPid());
        featuresDataProvider.clear();
        if (mFeatureMap != null)
        {
            mFeatureMap.clear();
            mFeatureMap = null;
        }
    }

    protected void update(boolean ignoreLast)
    {
        update(ignoreLast, false, null);
    }

    protected void update(boolean ignoreLast, boolean forceFeatures, FeaturesUpdatedListener featuresUpdatedListener)
    {
        DebugLog.debug(LOG_TAG, "Check for updates...");

        // forceFeatures bypasses only the in-progress check; the interval check below still
        // applies unless ignoreLast is true.
        if (!mUpdateInProgress || forceFeatures)
        {
            long currentTime = System.currentTimeMillis();
            long lastFeatureUpdated = featuresDataProvider.getLastUpdatedTime();

            // Not interested, if updated recently, unless make fresh call is set
            if (!ignoreLast && (currentTime - lastFeatureUpdated) <= API_CHECK_INTERVAL)
            {
                // Example: with the last fetch 2 hours ago, 7,200,000 ms is within 21,600,000 ms,
                // so nothing starts and no listener is called, since only onPostExecute calls it.
                return;
            }

            // Set before execute so any update call made while the task runs sees it.
            mUpdateInProgress = true;

            DebugLog.debug(LOG_TAG, "Updating Feature flags from API...");
            new UpdateFeaturesTask(featuresUpdatedListener, appSettings).execute();
        }
    }

    protected int getFlag(String name, String circleId)
    {
        // An enabled debug experiment defined for this name overrides stored data, even before
        // initialization.
        if (debugFeaturesCore != null && debugFeaturesCore.getDebugExperimentEnabled()
            && debugFeaturesCore.containsDebugExperiment(name))
        {
            return debugFeaturesCore.getCurrentDebugExperimentValue(name);
        }

        // An empty circle id yields 0 here, before the initialized check, so this case never
        // reports -1.
        if (TextUtils.isEmpty(circleId)) return 0;

        if (mFeatureMap != null)
        {
            Feature feature = mFeatureMap.get(name);
            if (feature != null)
            {
                return feature.getFlag(circleId);
            }
            // An unknown feature name counts as off (0), distinct from -1 for no data at all.
            return 0;
        }
        else
        {
            DebugLog.error(LOG_TAG, "Features not initialized!");
            return -1;
        }
    }

    protected int getFlag(String name)
    {
        if (debugFeaturesCore != null && debugFeaturesCore.getDebugExperimentEnabled()
            && debugFeaturesCore.containsDebugExperiment(name))
        {
            return debugFeaturesCore.getCurrentDebugExperimentValue(name);
        }

        if (mFeatureMap != null)
        {
            Feature feature = mFeatureMap.get(name);
            if (feature != null)
            {
                // Used when no circle id is given; the value comes from
                // Feature.getFlagForAnyCircle.
                return feature.getFlagForAnyCircle();
            }
            return 0;
        }
        else
        {
            DebugLog.error(LOG_TAG, "Features not initialized!");
            return -1;
        }
    }

    private class UpdateFeaturesTask extends AsyncTask<Void, Void, JSONObject>
    {
        private FeaturesUpdatedListener featuresUpdatedListener;
        private AppSettings appSettings;

        protected UpdateFeaturesTask(FeaturesUpdatedListener featuresUpdatedListener, AppSettings appSettings)
        {
            this.featuresUpdatedListener = featuresUpdatedListener;
            this.appSettings = appSettings;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            // Runs on a worker thread; no request is made for a signed-out user or while
            // ApiErrorTracker says to ignore unauthorized responses, and the null result leaves
            // the stored flags unchanged.
            if (!appSettings.isAuthenticated())
            {
                DebugLog.debug(LOG_TAG, "Not authenticated. Skipping...");
                return null;
            }

            if (ApiErrorTracker.shouldIgnoreUnauthorized(appSettings))
            {
                DebugLog.debug(LOG_TAG, "Ignoring Update Features api error 401 Count="
                    + ApiErrorTracker.getUnauthorizedCount(appSettings));
                return null;
            }

            try
            {
                Call<ResponseBody> call = featuresApi.getExperimentsCall();
                // The request runs synchronously on this worker; a non-successful response, an
                // IOException or a JSONException all end in a null result.
                Response<ResponseBody> response = call.execute();
                if (response != null && response.isSuccessful())
                {
                    String responseJsonString = response.body().string();
                    DebugLog.debug(LOG_TAG, "Response: " + responseJsonString);
                    JSONObject responseJson = new JSONObject(responseJsonString);
                    return responseJson;
                }
                else
                {
                    if (response != null)
                    {
                        DebugLog.warn(LOG_TAG, "Failed to get experiments: " + response);
                    }
                }
            }
            catch (IOException | JSONException e)
            {
                DebugLog.warn(LOG_TAG, "Failed to get experiments: " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if (result != null)
            {
                // The time is written only on success, so a failed fetch keeps the old timestamp
                // and the next non-forced update may start again at once.
                long currentTimeMillis = System.currentTimeMillis();
                fromJson(result);
                featuresDataProvider.setLastUpdatedTime(currentTimeMillis);
                AppLogger.log(mContext, LOG_TAG, " Feature Flags from server " + result.toString());

                // getFlag checks debug overrides first, so a debug value of
                // clientPremiumFeaturesEnabled above 0 alone can suppress the broadcast while
                // debug experiments are on.
                if (debugFeaturesCore != null && debugFeaturesCore.getDebugExperimentEnabled()
                    && getFlag("clientPremiumFeaturesEnabled") > 0)
                {
                    AppLogger.log(mContext, LOG_TAG, "But debug experiments enabled. So not sending broadcast");
                }
                else
                {
                    mContext.sendBroadcast(
                        IntentFactory.createIntent(mContext, ".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"));
                }
            }
            // Cleared whether or not the fetch succeeded, so the next update can start a new task.
            mUpdateInProgress = false;

            DebugLog.debug(LOG_TAG, "update completed!");
            // The listener runs for every completed task, including ones that skipped the request
            // or failed.
            if (featuresUpdatedListener != null)
            {
                featuresUpdatedListener.featuresUpdated(mContext);
            }
        }
    }
}
