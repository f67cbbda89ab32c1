/*
 * Holds feature flags parsed from a JSON object, caches that JSON in private shared preferences,
 * and lets a debug layer override single flags. The constructor calls initialize, which uses a
 * supplied non-empty JSON object, else the cached copy, and calls the subclass's update only when
 * neither is available or parses. fromJson rebuilds the map of Feature entries, rewrites the cache
 * and sends a package-scoped broadcast. getFlag checks debug overrides first, which live in a
 * second preferences file and are consulted only after setupDebugFeatureMap has built the debug
 * table; otherwise it asks the parsed Feature for one user id or for any circle.
 */
package com.miritec.android.shared.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.TextUtils;

import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.DebugLog2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeaturesImplBase {
    /**
     * Preferences file that holds the last parsed flags JSON and the time it was stored; clear
     * wipes the whole file.
     */
    private static final String FILENAME_FEATURE_FLAGS = "com.miritec.android.FeaturesFlags";
    private static final String PREF_FEATURE_FLAGS_KEY_JSON = "pref_feature_flags_json";
    /**
     * Epoch milliseconds of the last fetch; fromJson always sets it to the current time, so
     * initialize restores the older stored value when it only reloads from cache.
     */
    protected static final String PREF_LAST_UPDATED = "pref_last_updated";

    /**
     * Separate preferences file for debug state, so clear on the main file leaves debug overrides
     * and the enabled switch intact.
     */
    private static final String FILENAME_FEATURE_FLAGS_DEBUG = "com.miritec.android.FeaturesFlagsDebug";
    public static final String DEBUG_FEATURE_ENABLED_PREF = "DEBUG_FEATURE_ENABLED_PREF";
    /**
     * In-memory switch; every check also ORs in the stored DEBUG_FEATURE_ENABLED_PREF, so a value
     * persisted by an earlier instance still turns overrides on.
     */
    protected boolean debugExperimentsEnabled;
    private static final String LOG_TAG = "FeaturesImplBase";

    /**
     * Feature name to parsed Feature; null until fromJson runs and again after clear, which
     * isInitialized and getFlag rely on.
     */
    private HashMap<String, Feature> mFeatureMap;

    /**
     * One overridable experiment: the values a debug UI may choose from and the currently chosen
     * one.
     */
    public static class DebugFeature {
        public Integer[]    featureValues;
        public int          value;

        /**
         * Stores the given array as is; value starts at 0 and is replaced by the stored preference
         * when added through addDebugFeature.
         */
        public DebugFeature(Integer[] featureIds) {
            featureValues = featureIds;
            value = 0;
        }

        /**
         * Default choice set is a plain on/off pair, 0 and 1.
         */
        public DebugFeature() {
            this(new Integer[] {0,1});
        }
    }
    /**
     * Null until setupDebugFeatureMap runs; every debug getter and setter checks for null and then
     * acts as if no experiments exist.
     */
    private HashMap <String, DebugFeature> debugFeatureMap;

    protected Context mContext;

    /**
     * Builds the debug table once; later calls do nothing, so stored values are read only on the
     * first call. Each entry's value comes from the debug preferences, defaulting to 0 when
     * nothing was saved.
     */
    protected void setupDebugFeatureMap(Context context) {
        if (debugFeatureMap == null) {
            debugFeatureMap = new HashMap<>();
            addDebugFeature(context, "name-location", new DebugFeature(new Integer[]{0, 1, 2}));
            addDebugFeature(context, "placeSort", new DebugFeature(new Integer[]{0,1,}));
            addDebugFeature(context, "emergency_contacts_existing_fue", new DebugFeature());
            addDebugFeature(context, "emergency_contacts_promotional_dialog", new DebugFeature(new Integer[]{0, 1, 2, 3}));
            addDebugFeature(context, "locationUpdateFrequency", new DebugFeature(new Integer[]{0,1,2,3, 4,5,6,7, 8,9}));
            addDebugFeature(context, "block-until-active-v2", new DebugFeature(new Integer[]{0,1,2,3,4,5}));
            addDebugFeature(context, "smsRetry", new DebugFeature());
            addDebugFeature(context, "locationBatch", new DebugFeature());
            addDebugFeature(context, "consecutive_action", new DebugFeature(new Integer[]{0, 1, 2}));
            addDebugFeature(context, "smartRealTime", new DebugFeature());
            addDebugFeature(context, "filterQueryOnDuplication", new DebugFeature());
            addDebugFeature(context, "rec-manual-add-turn-off", new DebugFeature());
            addDebugFeature(context, "fue-create-account-multistep", new DebugFeature());
            addDebugFeature(context, "advanced-launch-time-tracking", new DebugFeature());
            addDebugFeature(context, "premiumCrimeSex", new DebugFeature());
            addDebugFeature(context, "shake-feedback", new DebugFeature(new Integer[]{0, 1, 2}));
            addDebugFeature(context, "enableDebugOptions", new DebugFeature());
            addDebugFeature(context, "skuCrime", new DebugFeature());
            addDebugFeature(context, "movementPolicy2", new DebugFeature());
            addDebugFeature(context, "driverLocationUpdateFrequency", new DebugFeature(new Integer[]{0,1,2,3, 4,5,6,7, 8,9,10}));
            addDebugFeature(context, "circleCodesNonAdmin", new DebugFeature());
            addDebugFeature(context, "batteryTracking",new DebugFeature());
            addDebugFeature(context, "send_ride",new DebugFeature());
            addDebugFeature(context, "crashFalsePositive",new DebugFeature());
            addDebugFeature(context, "lowConfidenceCrashEnabled",new DebugFeature());
            addDebugFeature(context, "mapTourJoineeWelcome",new DebugFeature());
            addDebugFeature(context, "sideMenuCircleSwitcher",new DebugFeature());
            addDebugFeature(context, "skuFasterLocationUpdates",new DebugFeature());
            addDebugFeature(context, "openTracingAndroid",new DebugFeature());
            addDebugFeature(context, "mapShortcut",new DebugFeature());
            addDebugFeature(context, "realTimeLocation",new DebugFeature(new Integer[]{0, 1, 2, 3}));
            addDebugFeature(context, "realTimeLocationDevelop",new DebugFeature(new Integer[]{0, 1, 2, 3}));
            addDebugFeature(context, "realTimeLocationAdmin",new DebugFeature());
            addDebugFeature(context, "androidRealtimeAnimation",new DebugFeature());
            addDebugFeature(context, "refreshLocationFromSRT",new DebugFeature());
            addDebugFeature(context, "useLastLocationOnTimeout",new DebugFeature());
            addDebugFeature(context, "dontUseLastKnownLocation",new DebugFeature());
            addDebugFeature(context, "driverCarePillarCard",new DebugFeature(new Integer[]{0, 1, 2, 3, 4}));
            addDebugFeature(context, "dvbSupportDeviceDebug",new DebugFeature());
            addDebugFeature(context, "mapEnhancements",new DebugFeature());
            addDebugFeature(context, "dvb-trip-tag",new DebugFeature());
            addDebugFeature(context, "premiumDpLite",new DebugFeature());
            addDebugFeature(context, "tooltipTagging",new DebugFeature());
            addDebugFeature(context, "pulsingPin",new DebugFeature());
            addDebugFeature(context, "addLocationTimerJitter",new DebugFeature());
            addDebugFeature(context, "locationV2Wakeup",new DebugFeature());
            addDebugFeature(context, "locationV2SRT",new DebugFeature());
            addDebugFeature(context, "locationV2Geofences",new DebugFeature());
            addDebugFeature(context, "locationV2Heartbeat",new DebugFeature());
            addDebugFeature(context, "locationV2Foreground",new DebugFeature());
            addDebugFeature(context, "locationV2OnDemand",new DebugFeature());
            addDebugFeature(context, "locationV2FgSvcDuringSampling",new DebugFeature());
            addDebugFeature(context, "locationV2LocationReceiverDisable",new DebugFeature());
            addDebugFeature(context, "locationV2LegacyDbSyncDisable",new DebugFeature());
            addDebugFeature(context, "locationV2Drive",new DebugFeature());
            addDebugFeature(context, "locationClustering",new DebugFeature(new Integer[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20}));
            addDebugFeature(context, "networkManager",new DebugFeature());
            addDebugFeature(context, "networkRequestRetry",new DebugFeature());
            addDebugFeature(context, "confetti",new DebugFeature(new Integer[]{0,1,2,3,4,5,6,7,8,9,10}));
            addDebugFeature(context, "hats",new DebugFeature(new Integer[]{0,1,2,3,4,5,6}));
            addDebugFeature(context, "mqttDisconnectOnCycle",new DebugFeature());
            addDebugFeature(context, "sendLocationMetric",new DebugFeature());
            addDebugFeature(context, "facebookSignIn",new DebugFeature());
            addDebugFeature(context, "testMockInstall",new DebugFeature());
            addDebugFeature(context, "dvbSkipBatteryChargingCheck",new DebugFeature());
            addDebugFeature(context, "foursquarePlaces",new DebugFeature());
            addDebugFeature(context, "mapOptions",new DebugFeature());
            addDebugFeature(context, "koko",new DebugFeature());
            addDebugFeature(context, "nameLocationFromHistory",new DebugFeature());
            addDebugFeature(context, "editLocationNamesFromHistory",new DebugFeature());
            addDebugFeature(context, "premiumNoCommitment",new DebugFeature());
            addDebugFeature(context, "dvbServiceRefactor",new DebugFeature());
            addDebugFeature(context, "dvbMergeSameDriveIds",new DebugFeature());
            addDebugFeature(context, "dvbFixOneRecordTrips",new DebugFeature());
            addDebugFeature(context, "disableWiFiScanAnalysis",new DebugFeature());
            addDebugFeature(context, "premiumNoCommitStatus",new DebugFeature(new Integer[]{0,1,2}));
            addDebugFeature(context, "locationV2Movement",new DebugFeature());
            addDebugFeature(context, "locationV2ActivityDetection",new DebugFeature());
            addDebugFeature(context, "disableLogoutUnauthorizedUser",new DebugFeature());
            addDebugFeature(context, "disableApiBlockOnUnauthorizedUser",new DebugFeature());
        }
    }

    /**
     * The entry must be put before its value is set, since the value is set through a lookup of
     * the same key.
     */
    private void addDebugFeature(Context context, String key, DebugFeature debugFeature) {
        debugFeatureMap.put(key, debugFeature);
        debugFeatureMap.get(key).value = getExperimentPref(context, key);
    }

    /**
     * Acts only when the requested state differs from getDebugExperimentEnabled, which includes
     * the stored preference, so calls that change nothing write nothing. Enabling logs the current
     * override values; disabling logs the cached server JSON instead, or an error line when the
     * cache is missing or unparsable. Either way the new state is persisted so other instances and
     * later runs see it.
     */
    public void setDebugExperimentEnabled(boolean value) {
        if (getDebugExperimentEnabled() != value) {
            debugExperimentsEnabled = value;
            if (debugExperimentsEnabled)
            {
                DebugLog2.log(mContext, LOG_TAG, " Debug experiments enabled");
                // getDebugStatusFlagsString returns an empty string when the debug table was never
                // built.
                DebugLog2.log(mContext, LOG_TAG, getDebugStatusFlagsString(debugFeatureMap));
            }
            else {
                DebugLog2.log(mContext, LOG_TAG, "Debug experiments disabled");
                String jsonFeatureFlags = getFeatureSharedPrefs().getString(
                        PREF_FEATURE_FLAGS_KEY_JSON, null);
                if (jsonFeatureFlags != null)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(jsonFeatureFlags);
                        DebugLog2.logJson(mContext, LOG_TAG, jsonObject);
                    } catch (JSONException e)
                    {
                        DebugLog2.log(mContext, LOG_TAG, "Error in parsing json");
                    }

                }
                else
                {
                    DebugLog2.log(mContext, LOG_TAG, "Error in loading feature Json from local cache");
                }

            }
            // apply writes asynchronously; the in-memory field already holds the new state, so
            // this instance sees it at once.
            SharedPreferences.Editor prefs = getDebugFeatureSharedPrefs(mContext).edit();
            prefs.putBoolean(DEBUG_FEATURE_ENABLED_PREF, debugExperimentsEnabled);
            prefs.apply();
        }
    }

    public boolean getDebugExperimentEnabled() {
        // True if either this instance enabled overrides or any earlier call stored the enabled
        // flag.
        return (debugExperimentsEnabled || getDebugFeatureSharedPrefs(mContext).getBoolean(DEBUG_FEATURE_ENABLED_PREF, false));
    }


    public String[] getDebugExperimentsList() {
        // Names come from a HashMap key set, so their order is not the order in which they were
        // added.
        return(debugFeatureMap == null) ? (new String[0]) : debugFeatureMap.keySet().toArray(new String[0]);
    }

    public Integer[] getSupportedDebugExperimentValues(String experimentName) {
        // Expects a name from getDebugExperimentsList; the array returned is the one held in the
        // entry, not a copy.
        return(debugFeatureMap == null) ? (new Integer[0]) : debugFeatureMap.get(experimentName).featureValues; // return array of supported values
    }

    /**
     * Returns the in-memory value, which matches the preference because setDebugExperimentValue
     * writes both.
     */
    public int getCurrentDebugExperimentValue(String experimentName) {
        return(debugFeatureMap == null) ? 0 : debugFeatureMap.get(experimentName).value;
    }

    /**
     * Updates memory and the preference together; getFlag reads the preference, so both must be
     * written for an override to take effect.
     */
    public void setDebugExperimentValue(String experimentName, int value) {
        if (debugFeatureMap != null) {
            debugFeatureMap.get(experimentName).value = value;
            setExperimentPref(experimentName, value);
        }
    }

    /**
     * Derives the preference key, e.g. "placeSort" becomes "PLACESORT_PREF"; getFlag uses the same
     * key to read overrides.
     */
    private String getFeaturePrefName(String experimentName) {
        return experimentName.toUpperCase() + "_PREF";
    }

    /**
     * Missing values read as 0, matching DebugFeature's initial value.
     */
    private int getExperimentPref(Context context, String experimentName) {
        return getDebugFeatureSharedPrefs(context).getInt(getFeaturePrefName(experimentName), 0);
    }

    private void setExperimentPref(String experimentName, int value) {
        SharedPreferences.Editor prefs = getDebugFeatureSharedPrefs(mContext).edit();
        prefs.putInt(getFeaturePrefName(experimentName), value);
        prefs.apply();
    }

    protected SharedPreferences getDebugFeatureSharedPrefs(Context context) {
        return context.getSharedPreferences(FILENAME_FEATURE_FLAGS_DEBUG, Context.MODE_PRIVATE);
    }

    /**
     * Produces "name : value" pairs joined by ", "; the setLength call cuts the text at the last
     * comma to drop the trailing separator. A null map gives an empty string.
     */
    private static String getDebugStatusFlagsString(HashMap<String, DebugFeature> map) {
        StringBuilder debugFeatureMapString = new StringBuilder();

        if (map != null) {
            for (HashMap.Entry<String, DebugFeature> entry : map.entrySet()) {
                String key = entry.getKey();
                DebugFeature value = entry.getValue();
                debugFeatureMapString.append(key).append(" : ").append(value.value).append(", ");
            }
            debugFeatureMapString.setLength(debugFeatureMapString.lastIndexOf(","));
        }
        return debugFeatureMapString.toString();
    }


    /****************************
     * ctor
     ****************************/

    protected FeaturesImplBase(Context context) {
        // Passing null makes initialize fall back to the cached JSON or a server update.
        this(context, null);
    }

    protected FeaturesImplBase(Context context, JSONObject json) {
        Logger.debug(LOG_TAG, "New instance from process: " + Process.myPid());
        // The application context is kept so the instance does not hold on to an activity or
        // service.
        mContext = context.getApplicationContext();
        initialize(json);
    }

    /**
     * A null or empty object counts as no data. The cached JSON is used if it parses; otherwise
     * update(true) asks the subclass to fetch from the server, so the flags may stay uninitialized
     * until that call completes.
     */
    public void initialize(JSONObject json) {
        if (json == null || json.length() == 0) {
            // Try reading cached flag values
            String jsonFeatureFlags = getFeatureSharedPrefs().getString(PREF_FEATURE_FLAGS_KEY_JSON,
                    null);

            boolean loaded = false;
            if (jsonFeatureFlags != null) {
                try {
                    JSONObject jsonFlags = new JSONObject(jsonFeatureFlags);
                    // Read before fromJson because fromJson overwrites PREF_LAST_UPDATED with the
                    // current time; writing it back keeps the real fetch time, which a refresh
                    // check based on API_CHECK_INTERVAL would need.
                    long lastUpdated = getFeatureSharedPrefs().getLong(PREF_LAST_UPDATED, 0);
                    fromJson(jsonFlags);
                    getFeatureSharedPrefs().edit().putLong(PREF_LAST_UPDATED, lastUpdated).apply();
                    loaded = true;
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "Error loading json from local cache");
                }
            }

            // Get flag values from server
            if (!loaded) {
                update(true);
            }

        } else {
            // A supplied object is parsed straight away, and fromJson also caches it.
            fromJson(json);
        }

    }

    protected boolean isInitialized() {
        // False before any successful fromJson and after clear.
        return (mFeatureMap != null);
    }

    protected SharedPreferences getFeatureSharedPrefs() {
        return mContext.getSharedPreferences(FILENAME_FEATURE_FLAGS, Context.MODE_PRIVATE);
    }


    /****************************
     * Parse json data
     ****************************/

    protected void fromJson(JSONObject json) {

        mFeatureMap = new HashMap<String, Feature>();

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String commaSepFeatures = iter.next();
            Logger.debug(LOG_TAG, ">> " + commaSepFeatures);

            JSONObject commaSepFeaturesSkusJson = null;
            try {
                commaSepFeaturesSkusJson = json.getJSONObject(commaSepFeatures);
            } catch (JSONException e1) {
                Logger.error(LOG_TAG, "Error! in parsing json for a feature: " + e1.toString());
                // Skipping keeps one malformed feature from blocking the rest.
                continue;
            }

            Feature feature = new Feature(commaSepFeaturesSkusJson);

            mFeatureMap.put(commaSepFeatures, feature);
        }
        Logger.debug(LOG_TAG, "Parsed features from json");

        // Store Feature Json in Pref
        long lastFetched = System.currentTimeMillis();
        // The whole json and the current time are cached; initialize puts back the stored time
        // when the json came from the cache.
        getFeatureSharedPrefs()
                .edit()
                .putString(PREF_FEATURE_FLAGS_KEY_JSON, json.toString())
                .putLong(PREF_LAST_UPDATED, lastFetched)
                .apply();
        // Only the in-memory switch is checked here, not the stored preference, so this log may
        // say disabled while getFlag still applies overrides.
        DebugLog2.log(mContext, LOG_TAG, "Debug Experiments Enabled: " + debugExperimentsEnabled);
        if (debugExperimentsEnabled)
        {
            DebugLog2.log(mContext, LOG_TAG, "Debug Feature values");
            DebugLog2.log(mContext, LOG_TAG, getDebugStatusFlagsString(debugFeatureMap));
        }
        else {
            DebugLog2.log(mContext, LOG_TAG, " Feature Flags from server");
            DebugLog2.logJson(mContext, LOG_TAG, json);
        }
        String packageName = mContext.getPackageName();
        // The action string is built from the package name, and setPackage limits delivery to
        // receivers in this app.
        Intent broadcast = new Intent(packageName + ".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED");
        broadcast.setPackage(packageName);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public String toString() {
        return (mFeatureMap != null) ? ("Size=" + mFeatureMap.size() + " :" + mFeatureMap
                .toString()) : "Null Feature Map";
    }

    /**
     * Removes the cached JSON and timestamp and drops the map, so getFlag returns -1 until new
     * data is parsed; debug overrides in the other file remain.
     */
    protected void clear() {

        Logger.debug(LOG_TAG, "Clear stored Feature flags, PID: " + Process.myPid());

        getFeatureSharedPrefs().edit().clear().apply();

        if (mFeatureMap != null) {
            mFeatureMap.clear();
            mFeatureMap = null;
        }

    }

    /**
     * Fetch feature flag values from server
     */
    protected void update(boolean refresh) {
        // Delegates to the abstract overload with no listener.
        update(refresh, null);
    }

    /**
     * Result order: a debug override when overrides are enabled and the feature is in the debug
     * table, then 0 for an empty user id, -1 if nothing is parsed, 0 for an unknown feature, else
     * the Feature's value for that user, which can also be -3 when neither the user nor the "user"
     * default has a value.
     */
    protected int getFlag(String featureName, String userId) {
        // Debug overrides win when debug experiments are enabled
        if (debugFeatureMap != null
                && (debugExperimentsEnabled
                || getDebugFeatureSharedPrefs(mContext).getBoolean(DEBUG_FEATURE_ENABLED_PREF, false))
                && debugFeatureMap.get(featureName) != null) {
            // Reads the stored preference, not the debug table entry; both are kept equal by
            // setDebugExperimentValue.
            return getDebugFeatureSharedPrefs(mContext).getInt(getFeaturePrefName(featureName), 0);
        }
        if (TextUtils.isEmpty(userId)) {
            return 0;
        }
        if (mFeatureMap == null) {
            Logger.error(LOG_TAG, "Features not initialized!");
            return -1;
        }
        Feature feature = mFeatureMap.get(featureName);
        return feature != null ? feature.getFlag(userId) : 0;
    }

    /**
     * Same debug and uninitialized handling as the user-id overload, but without the empty-user
     * check, and it resolves the flag across all entries of the feature via getFlagForAnyCircle.
     */
    protected int getFlag(String featureName) {
        // Debug overrides win when debug experiments are enabled
        if (debugFeatureMap != null
                && (debugExperimentsEnabled
                || getDebugFeatureSharedPrefs(mContext).getBoolean(DEBUG_FEATURE_ENABLED_PREF, false))
                && debugFeatureMap.get(featureName) != null) {
            return getDebugFeatureSharedPrefs(mContext).getInt(getFeaturePrefName(featureName), 0);
        }
        if (mFeatureMap == null) {
            Logger.error(LOG_TAG, "Features not initialized!");
            return -1;
        }
        Feature feature = mFeatureMap.get(featureName);
        return feature != null ? feature.getFlagForAnyCircle() : 0;
    }

    /**
     * Implemented by subclasses to fetch flags; initialize calls it with refresh true when no
     * cached JSON could be loaded.
     */
    protected abstract void update(boolean refresh, final FeaturesContract.FeaturesUpdatedListener listener);

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 milliseconds; the product fits in an int before widening to
     * long.
     */
    protected static final long API_CHECK_INTERVAL = 6 * 60 * 60 * 1000; // 6 hours


    /**
     * One feature's parsed data: integer flag values keyed by user id, with "user" as the default
     * key, plus an optional list of SKU ids.
     */
    protected static class Feature {

        private HashMap<String, Integer> mFlagsMap = new HashMap<String, Integer>();

        /**
         * Stays null when the JSON has no supportedSkuIds array.
         */
        private int[] mSkuIds;

        private static final String SUPPORTED_SKU_IDS_KEY = "supportedSkuIds";

        @Override
        public String toString() {
            return (mFlagsMap != null) ? mFlagsMap.toString() : "Null MapFlags";
        }

        /**
         * Every key other than supportedSkuIds must hold an int; keys that getInt cannot convert
         * are logged and skipped, so one bad entry does not lose the others.
         */
        public Feature(JSONObject json) {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                // Handle special case of the 'supportedSkuIds' field
                if (SUPPORTED_SKU_IDS_KEY.equals(key)) {
                    JSONArray supportedSKUsArray = null;
                    try {
                        supportedSKUsArray = json.getJSONArray(key);
                    } catch (JSONException e) {
                        Logger.error(LOG_TAG, "Error, in parsing " + "'" + SUPPORTED_SKU_IDS_KEY + "'"
                                + " JSON field for feature flag: " + e.toString());
                        continue;
                    }

                    mSkuIds = new int[supportedSKUsArray.length()];
                    for (int i = 0; i < supportedSKUsArray.length(); i++) {
                        // optInt yields 0 for an element that is not a number, so such entries
                        // become SKU id 0 instead of failing.
                        int skuId = supportedSKUsArray.optInt(i);
                        mSkuIds[i] = skuId;
                    }

                    continue;
                }

                // All other fields are feature flags: parse the int value
                int flagValue = 0;
                try {
                    flagValue = json.getInt(key);
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "Error, in parsing json for a feature flag: " + e.toString());
                    continue;
                }
                mFlagsMap.put(key, flagValue);
            }
        }

        /**
         * Lookup order: the exact user id, then the "user" default, then -3. For
         * {"42":2,"user":1}, user "42" gets 2 and any other user gets 1.
         */
        public int getFlag(String userId) {
            // no flags map available
            if (mFlagsMap == null) {
                Logger.error(LOG_TAG, "Feature not initialized!");
                return -2;
            }

            // Return the flag value for the current userId
            final Integer flagValueForUser = mFlagsMap.get(userId);
            if (flagValueForUser != null) {
                return flagValueForUser;
            }

            // Return the "default" flag value
            final Integer defaultflagValueForUser = mFlagsMap.get("user");
            if (defaultflagValueForUser != null) {
                return defaultflagValueForUser;
            }

            // no flag found at all
            return -3;
        }

        /**
         * @return the smallest positive flag value across all flags, else the "user" flag value
         */
        public int getFlagForAnyCircle() {
            // no flags map available
            if (mFlagsMap == null) {
                Logger.error(LOG_TAG, "Feature not initialized!");
                return -2;
            }

            // get the smallest positive flag value across all flags
            final Collection<Integer> flagValuesForAllUsers = mFlagsMap.values();
            if (flagValuesForAllUsers.size() > 0) {
                // Despite its name this variable tracks the smallest positive value; MAX_VALUE
                // marks that none has been seen yet.
                int highestFlagValueForAllUsers = Integer.MAX_VALUE;
                for (int loopFlagValue : flagValuesForAllUsers) {
                    /*
                     * Flag values <= 0 mean disabled and are skipped.
                     */
                    int priorityFlagValue = loopFlagValue;
                    if (loopFlagValue <= 0 || loopFlagValue >= highestFlagValueForAllUsers) {
                        priorityFlagValue = highestFlagValueForAllUsers;
                    }
                    highestFlagValueForAllUsers = priorityFlagValue;
                }
                if (highestFlagValueForAllUsers != Integer.MAX_VALUE) {
                    return highestFlagValueForAllUsers;
                }
            }

            // Return the "default" flag value
            final Integer defaultflagValueForUser = mFlagsMap.get("user");
            if (defaultflagValueForUser != null) {
                return defaultflagValueForUser;
            }

            // no flag found at all
            return -3;
        }

        /**
         *
         * @param flag
         * @return true if the flag is enabled for any of the circles or false
         */
        public boolean hasFlag(final int flag) {
            boolean hasFlag = false;
            if (mFlagsMap != null) {
                final Collection<Integer> flagValuesForAllUsers = mFlagsMap.values();
                for (Integer loopFlagValue : flagValuesForAllUsers) {
                    // The Integer is unboxed, so this compares numeric values, not references.
                    if (loopFlagValue == flag) {
                        hasFlag = true;
                        break;
                    }
                }
            }
            return hasFlag;
        }

        /**
         * Returns the internal array, not a copy, or null when the JSON had no SKU list.
         */
        public int[] getSkuIds() {
            return mSkuIds;
        }

    }

}
