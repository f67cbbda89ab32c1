/*
 * Keeps per-circle feature-flag values from the experiments API, caches them in shared preferences
 * and answers flag lookups through a lazily created singleton. The constructor loads the cached
 * JSON through fromJson or, if there is none, starts a forced update. update runs
 * UpdateFeaturesTask, which fetches off the main thread and passes a good response to fromJson.
 * fromJson rebuilds mFeatureMap, rewrites the cache and timestamp, and broadcasts a package-scoped
 * intent. Lookups go through getFlag, which checks debug overrides first, then the circle's value
 * with a "user" fallback. Negative results are error codes, and code -1 triggers a refetch.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Features {
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms; update(false) skips the network fetch while the stored
     * last-updated time is no older than this.
     */
    private static final long API_CHECK_INTERVAL = 6L*60L*60L*1000L; // 6 h
    public static final String BASE_URL = "https://api.example/v3/experiments";

    /**
     * Key of the stored debug master switch in the debug preferences file, read by getFlag and
     * getDebugExperimentEnabled and written by setDebugExperimentEnabled.
     */
    public static final String DEBUG_FEATURE_ENABLED_PREF = "DEBUG_FEATURE_ENABLED_PREF";
    /**
     * Negative codes that getFlag and Feature.getFlag return in place of a flag; get and isEnabled
     * treat any value below 0 as an error, and handleError refetches only for -1.
     */
    public static final int ERROR_FEATURE_FLAGS_NOT_INITIALIZED = -1;
    public static final int ERROR_FEATURE_NOT_INITIALIZED = -2;
    public static final int ERROR_NO_CIRCLE_ID_IN_FEATURE = -3;
    public static final String FEATURE_ID_ADT = "adt";
    public static final String FEATURE_ID_BLOCK_UNTIL_ACTIVE = "block-until-active-v2";
    public static final String FEATURE_ID_CHECK_IN_WITH_PLACES = "checkin-with-pois";
    public static final String FEATURE_ID_EMERGENCY_CONTACTS_EXISTING_FUE = "emergency_contacts_existing_fue";
    public static final String FEATURE_ID_EMERGENCY_CONTACTS_PROMO_DIALOG = "emergency_contacts_promotional_dialog";
    public static final String FEATURE_ID_EMERGENCY_CONTACTS_SHOW_IN_NEW_FUE = "emergency_contacts_new_fue";
    public static final String FEATURE_ID_FAST_NUDGES = "2_nudges_A_Minute";
    public static final String FEATURE_ID_FRIEND_LOCATOR_CREATE_OWN_CIRCLE = "friend-locator-create-own-circle";
    public static final String FEATURE_ID_FUE_QUESTIONS = "fue-questions";
    public static final String FEATURE_ID_FUE_QUESTIONS_FRIEND_LOCATOR = "fue-questions-friend-locator";
    public static final String FEATURE_ID_LOCAL_GEOFENCE = "localGeofence";
    public static final String FEATURE_ID_SMS_RETRY = "smsRetry";
    public static final String FEATURE_LOCATION_BATCHING = "locationBatch";
    public static final String FEATURE_QUERY_POINTS_ON_DUPLICATION = "filterQueryOnDuplication";
    public static final String FEATURE_CONSECUTIVE_ACTION = "consecutive_action";
    public static final String FEATURE_TURN_OFF_FG_SVC_NOTIF_FOR_APP_STANDBY = "turn-off-fg-notif-for-app-standby";
    public static final String FEATURE_ID_PREMIUM_UPSELL_NEW = "premium_upsell_new";
    public static final String FEATURE_ID_PREMIUM_UPSELL_V2 = "premium_upsell_v2";
    public static final String FEATURE_ID_PREMIUM_POST_PURCHASE_NEW = "premium_post_purchase_new";
    public static final String FEATURE_ID_PREMIUM_TEST_SHIPPING = "premium_test_shipping";
    public static final String FEATURE_ID_RECOMMENDER_V2_ENABLED = "recommender-v2";
    public static final String FEATURE_ID_ADT_LEADGEN_FORM = "adt_leadgen_type";
    public static final String FEATURE_ID_FUE_CUSTOM_INVITE_MENU = "fue_custom_invite_menu";
    public static final String FEATURE_ID_NATIVE_SHARE_INVITE = "native_share_invite";
    public static final String FEATURE_ID_IOT_EXPLORE_DEVICES = "iot_explore_devices";
    public static final String FEATURE_ID_PREMIUM_TRACKER_EXPERIMENT = "premium_tracker_experiment";
    public static final String FEATURE_ID_GCM_HEARTBEAT = "gcmHeartbeat";
    public static final String FEATURE_ID_PREMIUM_SHOW_TRACKER = "premium_show_tracker";
    public static final String FEATURE_ID_PREMIUM_PLUS_INTL = "premium_plus_intl";
    /**
     * Bit values for the custom invite menu that can be ORed together, e.g. 1 | 4 = 5 selects the
     * first and third bits; 0 selects none.
     */
    public static final int FLAG_BIT_CUSTOM_INVITE_FB_MESSENGER = 1;
    public static final int FLAG_BIT_CUSTOM_INVITE_LINE = 1 << 1;
    public static final int FLAG_BIT_CUSTOM_INVITE_WHATSAPP = 1 << 2;
    /**
     * Block-until-active values are variant numbers compared with ==, not bits; 5 is its own
     * variant and not 1 | 4.
     */
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE = 2;
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_CONTROL = 1;
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_CONVERSATION = 4;
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_CONVERSATION_AND_IN_PERSON = 5;
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_IN_PERSON = 3;
    public static final int FLAG_FEATURE_CHECK_IN_WITH_PLACES_CONTROL = 1;
    public static final int FLAG_FEATURE_CHECK_IN_WITH_PLACES_MENU_TO_DRAWER = 2;
    public static final int FLAG_FEATURE_CHECK_IN_WITH_PLACES_MENU_TO_DRAWER_AND_NEW_CHECK_IN = 3;
    public static final int FLAG_FEATURE_CONSECUTIVE_ACTION_AVATAR = 2;
    public static final int FLAG_FEATURE_CONSECUTIVE_ACTION_CONTROL = 1;
    /**
     * Zero means off: isEnabled treats only values above 0 as on, and 0 is also what getFlag
     * returns for an empty circle id, an unknown feature or an unset debug preference.
     */
    public static final int FLAG_FEATURE_DEFAULT_DISABLED = 0;
    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_A = 1;
    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_B = 2;
    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_C = 3;
    public static final int FLAG_FEATURE_FUE_QUESTIONS_DEFAULT_VARIANT = 1;
    public static final int FLAG_FEATURE_FUE_QUESTIONS_FRIEND_LOCATOR_DEFAULT_VARIANT = 1;
    public static final int FLAG_FEATURE_FUE_QUESTIONS_V2_RECOMMENDER_VARIANT = 2;
    public static final int FLAG_FEATURE_PREMIUM_TRACKER_TEST_A = 1;
    public static final int FLAG_FEATURE_PREMIUM_TRACKER_TEST_B = 2;
    public static final int FLAG_FEATURE_PREMIUM_TRACKER_TEST_C = 3;
    public static final int FLAG_GCM_HEARTBEAT_ENABLED_GROUP = 1;
    public static final int FLAG_ADT_LEADGEN_CALL = 0;
    public static final int FLAG_ADT_LEADGEN_FORM = 1;
    /**
     * Compared with == in isActivityDetectionEnabled and isFastNudgesEnabled, so a server value of
     * 2 reads as off there even though isEnabled would report it as on.
     */
    private static final int FLAG_FEATURE_ACTIVITY_DETECTION_ENABLED = 1;
    private static final int FLAG_FEATURE_FAST_NUDGES_ENABLED = 1;
    /**
     * Location frequency variants 1 to 9 map to minutes in getLocationUpdateFreq; 15 minutes has
     * no flag because it is the fallback for 0 and any other value.
     */
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FIFTY_MINUTE_FLAG = 9;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FIVE_MINUTE_FLAG = 1;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_FIVE_MINUTE_FLAG = 8;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_MINUTE_FLAG = 7;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TEN_MINUTE_FLAG = 2;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_FIVE_MINUTE_FLAG = 6;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_MINUTE_FLAG = 5;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_FIVE_MINUTE_FLAG = 4;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_MINUTE_FLAG = 3;
    private static final String LOG_TAG = "Features";
    /**
     * Keys in the regular preferences file: the whole downloaded JSON as a string and the
     * millisecond time fromJson last wrote it.
     */
    private static final String PREF_FEATURE_FLAGS_KEY_JSON = "pref_feature_flags_json";
    private static final String PREF_LAST_UPDATED = "pref_last_updated";
    /**
     * Two files: the regular one holds the server cache, and the debug one holds the master switch
     * and per-feature override ints keyed by getFeaturePrefName.
     */
    private static final String FILENAME_FEATURE_FLAGS = "com.miritec.android.FeaturesFlags";
    private static final String FILENAME_FEATURE_FLAGS_DEBUG = "com.miritec.android.FeaturesFlagsDebug";

    public static final String FEATURE_ID_DRIVER_BEHAVIOR = "driverBehavior";

    private static final String FEATURE_ID_ACTIVITY_DETECTION = "activityDetection";

    private static final String FEATURE_ID_LOCATION_FILTER_SPEED_CHECK = "locationFilterSpeedCheck";

    private static final String FEATURE_ID_LOCATION_UPDATE_FREQUENCY = "locationUpdateFrequency";

    /**
     * Created by getInstance and replaced wholesale by initialize, so callers should not keep an
     * old reference across an initialize call.
     */
    private static Features sInstance;

    /**
     * While this is null, getFlag ignores all debug overrides; setupDebugFeatureMap fills it once.
     */
    public HashMap<String, DebugFeature> debugFeatureMap;

    private Context mContext;
    /**
     * In-memory half of the debug switch; the effective state is this ORed with the stored
     * DEBUG_FEATURE_ENABLED_PREF.
     */
    private boolean mDebugExperimentsEnabled;
    /**
     * Feature id to parsed Feature; null means not initialized, which makes getFlag return -1.
     * fromJson replaces it whole, and clear sets it back to null.
     */
    private HashMap<String, Feature> mFeatureMap;

    /**
     * Stops update from starting a second UpdateFeaturesTask while one is running; set in update
     * and cleared in onPostExecute.
     */
    private boolean mUpdateInProgress;

    /**
     * Used by getInstance; with no JSON the instance fills itself from the cache or the network.
     */
    private Features(Context context) {
        this(context, null, null);
    }

    private Features(Context context, JSONObject jsonObject, HashMap<String, DebugFeature> hashMap) {
        Logger.info("Features", "New instance from process: " + Process.myPid());

        // Keeps the application context so the long-lived singleton does not hold an Activity
        // passed in by a caller.
        mContext = context.getApplicationContext();

        // Loading from the cache also goes through fromJson, so it rewrites the cache and sends the
        // update broadcast, the same as a fresh download; the last-updated time is kept as stored.
        if (jsonObject == null || jsonObject.length() == 0) {
            String featuresString = getFeatureSharedPrefs().getString(
                    PREF_FEATURE_FLAGS_KEY_JSON, null);

            boolean featuresInitialized = false;

            if (featuresString != null) {
                try {
                    // Read before fromJson because fromJson stamps the current time; restoring it
                    // keeps the 6 h check measured from the real download, otherwise every process
                    // start would delay the next refetch.
                    long lastUpdated = getFeatureSharedPrefs().getLong(PREF_LAST_UPDATED, 0);
                    fromJson(new JSONObject(featuresString));
                    getFeatureSharedPrefs().edit().putLong(PREF_LAST_UPDATED, lastUpdated).apply();
                    featuresInitialized = true;
                } catch (JSONException ex) {
                    Logger.error("Features", "Error loading json from local cache");
                }
            }

            // With no cache or a corrupt one, a forced fetch starts; until it finishes mFeatureMap
            // stays null and lookups return -1.
            if (!featuresInitialized) {
                update(true);
            }
        } else {
            // Caller-supplied JSON from initialize is parsed, cached and broadcast like a
            // download.
            fromJson(jsonObject);
        }
    }

    /**
     * Expects {featureId: {circleId or "user": int}}; each entry whose value is not an object is
     * logged and skipped, and the rest are still parsed.
     */
    private void fromJson(JSONObject jsonObject) {
        // A fresh map, so features missing from the new JSON stop being returned and fall back to
        // 0 in getFlag.
        mFeatureMap = new HashMap<String, Features.Feature>();

        for(Iterator<String> iter = jsonObject.keys();iter.hasNext();) {
            String key = iter.next();
            Logger.info("Features", ">> " + key);

            JSONObject featureJson;

            try {
                featureJson = jsonObject.getJSONObject(key);
            } catch (JSONException e) {
                Logger.error("Features", "Error! in parsing json for a feature: " + e.toString());

                continue;
            }

            Feature flag = new Feature(featureJson);
            mFeatureMap.put(key, flag);
        }

        Logger.info("Features", "Parsed features from json");

        long now = System.currentTimeMillis();

        // Caches the JSON exactly as received, including entries that were skipped above, stamped
        // with the current time.
        getFeatureSharedPrefs().edit()
                .putString(PREF_FEATURE_FLAGS_KEY_JSON, jsonObject.toString())
                .putLong(PREF_LAST_UPDATED, now)
                .apply();

        String packageName = mContext.getPackageName();
        // The action name is prefixed with the package name and setPackage limits delivery to this
        // app; it is sent on every fromJson, including loads from the cache.
        mContext.sendBroadcast(new Intent(packageName +
                ".CustomIntent.ACTION_FEATURE_FLAGS_UPDATED").setPackage(packageName));
    }

    private SharedPreferences getDebugFeatureSharedPrefs() {
        return mContext.getSharedPreferences(FILENAME_FEATURE_FLAGS_DEBUG,
                Context.MODE_PRIVATE |
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * e.g. "smsRetry" gives "SMSRETRY_PREF"; toUpperCase uses the default locale.
     */
    public static String getFeaturePrefName(String str) {
        return str.toUpperCase() + "_PREF";
    }

    private SharedPreferences getFeatureSharedPrefs() {
        return mContext.getSharedPreferences(FILENAME_FEATURE_FLAGS,
                Context.MODE_PRIVATE |
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Order of checks: a debug override applies only when debugFeatureMap exists, the debug switch
     * is on and the feature has an entry. Otherwise an empty circle id gives 0, a null map gives
     * -1, an unknown feature gives 0, and a known feature defers to Feature.getFlag, which can
     * return -2 or -3.
     */
    private int getFlag(String featureId, String circleId) {
        if(debugFeatureMap != null && (mDebugExperimentsEnabled || getDebugFeatureSharedPrefs().getBoolean(DEBUG_FEATURE_ENABLED_PREF, false))) {
            DebugFeature debugFeature = debugFeatureMap.get(featureId);

            if(debugFeature != null) {
                // Pref-backed overrides are read fresh from the debug file on each lookup, so
                // setExperimentPref takes effect at once; others return the in-memory value, which
                // is 0 unless a caller sets the public field.
                if(debugFeature.useSharedPref) {
                    return getDebugFeatureSharedPrefs().getInt(getFeaturePrefName(
                            featureId), FLAG_FEATURE_DEFAULT_DISABLED);
                } else {
                    return debugFeature.value;
                }
            }
        }

        int flag;

        // Checked before the map, so a missing circle id never produces an error code or a
        // refetch, even before initialization.
        if (TextUtils.isEmpty(circleId)) {
            flag = FLAG_FEATURE_DEFAULT_DISABLED;
        } else if (mFeatureMap != null) {
            Feature feature = mFeatureMap.get(featureId);

            if (feature != null) {
                flag = feature.getFlag(circleId);
            } else {
                flag = FLAG_FEATURE_DEFAULT_DISABLED;
            }
        } else {
            Logger.error("Features", "Features not initialized!");
            flag = ERROR_FEATURE_FLAGS_NOT_INITIALIZED;
        }
        return flag;
    }

    /**
     * Only the first call's context is used; the first call can also start a network fetch from
     * the constructor when there is no cache.
     */
    public static Features getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Features.class) {
                if (sInstance == null) {
                    sInstance = new Features(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Looks at the active circle first; if that gives 0, scans all circles in order and takes the
     * first nonzero result. e.g. active 0, circles A=0, B=3, C=5 gives 3, which is 20 minutes. A
     * negative code also stops the scan and is returned.
     */
    private int getLocationUpdateFlag() {
        String activeCircleId = CircleDataManager.getInstance(mContext).getActiveCircleId();

        int flag = TextUtils.isEmpty(activeCircleId) ?
                FLAG_FEATURE_DEFAULT_DISABLED : getFlag(FEATURE_ID_LOCATION_UPDATE_FREQUENCY, activeCircleId);

        if (flag == FLAG_FEATURE_DEFAULT_DISABLED) {
            Circles circles = CircleDataManager.getInstance(mContext).getCircles();

            if (circles != null) {
                for (int i = 0; i < circles.size(); i++) {
                    Circle circle = circles.get(i);

                    flag = getFlag(FEATURE_ID_LOCATION_UPDATE_FREQUENCY, circle.getId());

                    if (flag != FLAG_FEATURE_DEFAULT_DISABLED) {
                        break;
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Only -1 (map not loaded) triggers action, a forced fetch; -2 and -3 are already logged by
     * the caller and otherwise ignored.
     */
    private void handleError(int error) {
        switch (error) {
            case ERROR_FEATURE_FLAGS_NOT_INITIALIZED:
                // mUpdateInProgress keeps repeated failed reads from starting more than one fetch
                // at a time.
                update(true);
                break;
            case ERROR_FEATURE_NOT_INITIALIZED:
                break;
            case ERROR_NO_CIRCLE_ID_IN_FEATURE:
                break;
        }
    }

    /**
     * Initialize Feature Flags singleton with JSON retrieved from the API.
     *
     * @param jsonObject If null or empty, the current instance is left unchanged
     */
    public static void initialize(Context context, JSONObject jsonObject) {
        // Same class lock that getInstance uses when it creates the instance.
        synchronized(Features.class) {
            if (jsonObject != null && jsonObject.length() != 0) {
                sInstance = new Features(context, jsonObject,
                        sInstance != null ? sInstance.debugFeatureMap : null);
            }
        }
    }

    /**
     * Builds the override table once. featureValues lists the values a debug chooser can offer,
     * and the boolean says whether the chosen value lives in the debug preferences; the
     * one-argument DebugFeature offers only 0 and 1.
     */
    private void setupDebugFeatureMap() {
        if(debugFeatureMap == null) {
            debugFeatureMap = new HashMap<>();

            addDebugFeature(FEATURE_ID_CHECK_IN_WITH_PLACES, new DebugFeature(new Integer[] {
                    FLAG_FEATURE_DEFAULT_DISABLED, FLAG_FEATURE_CHECK_IN_WITH_PLACES_CONTROL,
                    FLAG_FEATURE_CHECK_IN_WITH_PLACES_MENU_TO_DRAWER,
                    FLAG_FEATURE_CHECK_IN_WITH_PLACES_MENU_TO_DRAWER_AND_NEW_CHECK_IN
            }, false));

            addDebugFeature(FEATURE_ID_EMERGENCY_CONTACTS_EXISTING_FUE, new DebugFeature(false));

            addDebugFeature(FEATURE_ID_EMERGENCY_CONTACTS_SHOW_IN_NEW_FUE, new DebugFeature(new Integer[] {
                    FLAG_FEATURE_DEFAULT_DISABLED, FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_A,
                    FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_B, FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_C
            }, false));

            addDebugFeature(FEATURE_ID_EMERGENCY_CONTACTS_PROMO_DIALOG, new DebugFeature(new Integer[] {
                    FLAG_FEATURE_DEFAULT_DISABLED, FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_A,
                    FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_B, FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_C
            }, false));

            addDebugFeature(FEATURE_ID_ACTIVITY_DETECTION, new DebugFeature(true));

            addDebugFeature(FEATURE_ID_LOCATION_UPDATE_FREQUENCY, new DebugFeature(new Integer[] {
                    FLAG_FEATURE_DEFAULT_DISABLED, FLAG_LOCATION_UPDATE_FREQUENCY_FIVE_MINUTE_FLAG,
                    FLAG_LOCATION_UPDATE_FREQUENCY_TEN_MINUTE_FLAG, FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_MINUTE_FLAG,
                    FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_FIVE_MINUTE_FLAG, FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_MINUTE_FLAG,
                    FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_FIVE_MINUTE_FLAG, FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_MINUTE_FLAG,
                    FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_FIVE_MINUTE_FLAG, FLAG_LOCATION_UPDATE_FREQUENCY_FIFTY_MINUTE_FLAG
            }, true));

            addDebugFeature("fue-questions", new DebugFeature(new Integer[] {
                    FLAG_FEATURE_DEFAULT_DISABLED,
                    FLAG_FEATURE_FUE_QUESTIONS_DEFAULT_VARIANT,
                    FLAG_FEATURE_FUE_QUESTIONS_V2_RECOMMENDER_VARIANT
            }, true));

            addDebugFeature(FEATURE_ID_FUE_QUESTIONS_FRIEND_LOCATOR, new DebugFeature(true));

            addDebugFeature(FEATURE_ID_ADT, new DebugFeature(false));

            addDebugFeature(FEATURE_ID_BLOCK_UNTIL_ACTIVE, new DebugFeature(new Integer[] {
                FLAG_FEATURE_DEFAULT_DISABLED,
                FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_CONTROL,
                FLAG_FEATURE_BLOCK_UNTIL_ACTIVE,
                FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_IN_PERSON,
                FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_CONVERSATION,
                FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_CONVERSATION_AND_IN_PERSON
            }, false));

            addDebugFeature(FEATURE_ID_NATIVE_SHARE_INVITE, new DebugFeature(false));

            addDebugFeature(FEATURE_ID_SMS_RETRY, new DebugFeature(false));
            addDebugFeature(FEATURE_ID_LOCATION_FILTER_SPEED_CHECK, new DebugFeature(true));
            addDebugFeature(FEATURE_ID_LOCAL_GEOFENCE, new DebugFeature(true));

            addDebugFeature(FEATURE_ID_ADT_LEADGEN_FORM, new DebugFeature(new Integer[] {
                    FLAG_ADT_LEADGEN_CALL, FLAG_ADT_LEADGEN_FORM
            }, false));

            addDebugFeature(FEATURE_ID_PREMIUM_UPSELL_NEW, new DebugFeature(true));
            addDebugFeature(FEATURE_ID_RECOMMENDER_V2_ENABLED, new DebugFeature(true));
            addDebugFeature(FEATURE_ID_PREMIUM_POST_PURCHASE_NEW, new DebugFeature(true));
            addDebugFeature(FEATURE_ID_PREMIUM_TEST_SHIPPING, new DebugFeature(true));

            // every combination of the custom invite bits
            addDebugFeature(FEATURE_ID_FUE_CUSTOM_INVITE_MENU, new DebugFeature(new Integer[]{
                    FLAG_FEATURE_DEFAULT_DISABLED,
                    FLAG_BIT_CUSTOM_INVITE_FB_MESSENGER,
                    FLAG_BIT_CUSTOM_INVITE_LINE,
                    FLAG_BIT_CUSTOM_INVITE_FB_MESSENGER | FLAG_BIT_CUSTOM_INVITE_LINE,
                    FLAG_BIT_CUSTOM_INVITE_WHATSAPP,
                    FLAG_BIT_CUSTOM_INVITE_FB_MESSENGER | FLAG_BIT_CUSTOM_INVITE_WHATSAPP,
                    FLAG_BIT_CUSTOM_INVITE_LINE | FLAG_BIT_CUSTOM_INVITE_WHATSAPP,
                    FLAG_BIT_CUSTOM_INVITE_FB_MESSENGER | FLAG_BIT_CUSTOM_INVITE_LINE | FLAG_BIT_CUSTOM_INVITE_WHATSAPP
            }, true));

            addDebugFeature(FEATURE_ID_IOT_EXPLORE_DEVICES, new DebugFeature(new Integer[]{
                    FLAG_FEATURE_DEFAULT_DISABLED, 1
            }, false));

            addDebugFeature(FEATURE_ID_PREMIUM_TRACKER_EXPERIMENT, new DebugFeature(new Integer[]{
                    FLAG_FEATURE_DEFAULT_DISABLED,
                    FLAG_FEATURE_PREMIUM_TRACKER_TEST_A,
                    FLAG_FEATURE_PREMIUM_TRACKER_TEST_B,
                    FLAG_FEATURE_PREMIUM_TRACKER_TEST_C
            }, false));

            addDebugFeature(FEATURE_LOCATION_BATCHING, new DebugFeature(true));
            addDebugFeature(FEATURE_ID_FAST_NUDGES, new DebugFeature(true));

            addDebugFeature(FEATURE_ID_GCM_HEARTBEAT, new DebugFeature(new Integer[] {
                        FLAG_FEATURE_DEFAULT_DISABLED,
                        1,
                        2
                }, true)
            );

            addDebugFeature(FEATURE_CONSECUTIVE_ACTION, new DebugFeature(new Integer[] {
                        FLAG_FEATURE_DEFAULT_DISABLED,
                        FLAG_FEATURE_CONSECUTIVE_ACTION_CONTROL,
                        FLAG_FEATURE_CONSECUTIVE_ACTION_AVATAR
                }, true)
            );

            addDebugFeature(FEATURE_ID_DRIVER_BEHAVIOR, new DebugFeature(true));
            addDebugFeature(FEATURE_QUERY_POINTS_ON_DUPLICATION, new DebugFeature(true));
            addDebugFeature(FEATURE_TURN_OFF_FG_SVC_NOTIF_FOR_APP_STANDBY, new DebugFeature(true));

            addDebugFeature(FEATURE_ID_PREMIUM_UPSELL_V2, new DebugFeature(true));
            addDebugFeature(FEATURE_ID_PREMIUM_SHOW_TRACKER, new DebugFeature(true));
            addDebugFeature(FEATURE_ID_PREMIUM_PLUS_INTL, new DebugFeature(true));
        }
    }

    /**
     * True when the show-tracker flag is above 0 or the tracker experiment is exactly variant 3;
     * both calls go through getInstance, so they use the current singleton.
     */
    public static boolean shouldShowItemTracker(Context context, String circleId) {
        return getInstance(context).isEnabled(Features.FEATURE_ID_PREMIUM_SHOW_TRACKER, circleId)
                || getInstance(context).get(Features.FEATURE_ID_PREMIUM_TRACKER_EXPERIMENT, circleId)
                        == Features.FLAG_FEATURE_PREMIUM_TRACKER_TEST_C;
    }

    /**
     * debugFeatureMap must already exist. For pref-backed features, value is loaded from the debug
     * file now, but getFlag rereads the file, so later pref changes are still seen.
     */
    public void addDebugFeature(String featureId, DebugFeature debugFeature) {
        debugFeatureMap.put(featureId, debugFeature);

        if(debugFeature.useSharedPref) {
            debugFeature.value = getExperimentPref(featureId);
        }
    }

    /**
     * Clears only the regular file, so debug overrides and the debug switch remain. With the map
     * null, the next get or isEnabled returns -1 and forces a fetch, and the cleared timestamp of
     * 0 makes update(false) fetch as well.
     */
    public void clear() {
        Logger.info(LOG_TAG, "Clear stored Feature flags, PID: " + Process.myPid());

        getFeatureSharedPrefs().edit().clear().apply();

        if (mFeatureMap != null) {
            mFeatureMap.clear();
            mFeatureMap = null;
        }
    }

    /**
     * Uses the active circle and returns getFlag's result as is; unlike the two-argument form it
     * does not log or refetch on -1.
     */
    public int get(String featureId) {
        return getFlag(featureId, CircleDataManager.getInstance(mContext).getActiveCircleId());
    }

    /**
     * Negative codes are logged and passed to handleError, and still returned, so callers must
     * handle values below 0.
     */
    public int get(String featureId, String circleId) {
        int flag = getFlag(featureId, circleId);

        if (flag < 0) {
            Logger.info(LOG_TAG, "Error reading feature flag, reason code: " + flag);
            handleError(flag);
        }

        return flag;
    }

    /**
     * True if either the in-memory flag or the stored preference is set.
     */
    public boolean getDebugExperimentEnabled() {
        return mDebugExperimentsEnabled || getDebugFeatureSharedPrefs().getBoolean(DEBUG_FEATURE_ENABLED_PREF, false);
    }

    /**
     * Stored override for the feature, or 0 if none was ever saved.
     */
    public int getExperimentPref(String featureId) {
        return getDebugFeatureSharedPrefs().getInt(getFeaturePrefName(
                featureId), FLAG_FEATURE_DEFAULT_DISABLED);
    }

    /**
     * Returns milliseconds, e.g. flag 4 gives 25 * 60 * 1000 = 1,500,000; the largest, 50 minutes,
     * is 3,000,000, which fits in int arithmetic.
     */
    public long getLocationUpdateFreq() {
        switch(getLocationUpdateFlag()) {
            case FLAG_LOCATION_UPDATE_FREQUENCY_FIVE_MINUTE_FLAG: {
                return 5 * 60 * 1000;
            }
            case FLAG_LOCATION_UPDATE_FREQUENCY_TEN_MINUTE_FLAG: {
                return 10 * 60 * 1000;
            }
            case FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_MINUTE_FLAG: {
                return 20 * 60 * 1000;
            }
            case FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_FIVE_MINUTE_FLAG: {
                return 25 * 60 * 1000;
            }
            case FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_MINUTE_FLAG: {
                return 30 * 60 * 1000;
            }
            case FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_FIVE_MINUTE_FLAG: {
                return 35 * 60 * 1000;
            }
            case FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_MINUTE_FLAG: {
                return 40 * 60 * 1000;
            }
            case FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_FIVE_MINUTE_FLAG: {
                return 45 * 60 * 1000;
            }
            case FLAG_LOCATION_UPDATE_FREQUENCY_FIFTY_MINUTE_FLAG: {
                return 50 * 60 * 1000;
            }
        }

        // 0, negative error codes and any value outside 1 to 9 all give 900,000 ms.
        return 15 * 60 * 1000;
    }

    /**
     * On only for the exact value 1 in the active circle; no error handling, so -1 simply reads as
     * off.
     */
    public boolean isActivityDetectionEnabled() {
        int flag = getFlag(FEATURE_ID_ACTIVITY_DETECTION,
                CircleDataManager.getInstance(mContext).getActiveCircleId());

        Logger.info(LOG_TAG, "isActivityDetectionEnabled, flag = " + flag);

        return flag == FLAG_FEATURE_ACTIVITY_DETECTION_ENABLED;
    }

    /**
     * Any value above 0 counts as on; 0 and every negative error code give false, after logging
     * and handleError for the latter.
     */
    public boolean isEnabled(String featureId, String circleId) {
        int flag = getFlag(featureId, circleId);

        if (flag < 0) {
            Logger.info(LOG_TAG, "Error reading feature flag, reason code: " + flag);
            handleError(flag);
        }

        return flag > FLAG_FEATURE_DEFAULT_DISABLED;
    }

    /**
     * Exact variant match, e.g. FEATURE_ID_BLOCK_UNTIL_ACTIVE with
     * FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_IN_PERSON is true only when the flag is 3.
     */
    public boolean isEnabled(String featureId, String circleId, int flagSet) {
        int flag = getFlag(featureId, circleId);

        if (flagSet < 0) {
            Logger.info(LOG_TAG, "Error reading feature flag, reason code: " + flagSet);
            handleError(flagSet);
        }

        return flag == flagSet;
    }

    /**
     * An empty active circle id gives 0 in getFlag, so this returns false without an error.
     */
    public boolean isEnabledForActiveCircle(String featureId) {
        return isEnabled(featureId, CircleDataManager.getInstance(mContext).getActiveCircleId());
    }

    /**
     * Like isActivityDetectionEnabled, only the exact value 1 counts.
     */
    public boolean isFastNudgesEnabled() {
        int flag = getFlag(FEATURE_ID_FAST_NUDGES,
                CircleDataManager.getInstance(mContext).getActiveCircleId());

        Logger.info(LOG_TAG, "isFastNudgesEnabled, flag = " + flag);

        return flag == FLAG_FEATURE_FAST_NUDGES_ENABLED;
    }

    /**
     * False before the first cache load or download completes and after clear.
     */
    public boolean isInitialized() {
        return mFeatureMap != null;
    }

    /**
     * Writes only when the effective state (memory OR stored) differs, then sets both halves to
     * the new value, so turning off a switch that was stored as on clears both.
     */
    public void setDebugExperimentEnabled(boolean enabled) {
        if(getDebugExperimentEnabled() != enabled) {
            mDebugExperimentsEnabled = enabled;

            SharedPreferences.Editor editor = getDebugFeatureSharedPrefs().edit();
            editor.putBoolean(DEBUG_FEATURE_ENABLED_PREF, enabled);
            editor.apply();
        }
    }

    /**
     * Read by getFlag for pref-backed debug features and by getExperimentPref; DebugFeature.value
     * keeps the value loaded at registration.
     */
    public void setExperimentPref(String featureId, int featureValue) {
        SharedPreferences.Editor editor = getDebugFeatureSharedPrefs().edit();
        editor.putInt(getFeaturePrefName(featureId), featureValue);
        editor.apply();
    }

    @Override
    public String toString() {
        if (mFeatureMap != null) {
            return "Size=" + mFeatureMap.size() + " :" + mFeatureMap.toString();
        }

        return "Null Feature Map";
    }

    /**
     * Without force, fetches only if more than 6 h have passed since the stored timestamp, e.g. 5
     * h after is skipped and 7 h after fetches; a missing timestamp counts as 0, so it fetches. A
     * running task always blocks a new one.
     */
    public void update(boolean force) {
        Logger.info(LOG_TAG, "Check for updates...");

        if(!mUpdateInProgress) {
            boolean updateFeatures = true;

            if(!force) {
                SharedPreferences featureSharedPrefs = getFeatureSharedPrefs();

                long now = System.currentTimeMillis();
                long prevLastUpdated = featureSharedPrefs.getLong(PREF_LAST_UPDATED, 0);

                if(now - prevLastUpdated <= API_CHECK_INTERVAL) {
                    updateFeatures = false;
                }
            }

            if(updateFeatures) {
                mUpdateInProgress = true;
                Logger.info(LOG_TAG, "Updating Feature flags from API...");
                // AsyncTask.execute is meant to be called on the main thread; the network call
                // runs in doInBackground, and the result reaches fromJson on the main thread.
                new UpdateFeaturesTask().execute();
            }
        }
    }

    /**
     * A debug override: the selectable values, whether the chosen one is kept in the debug
     * preferences, and the current in-memory value.
     */
    public static class DebugFeature {
        public Integer[] featureValues;
        public boolean useSharedPref;
        public int value;

        public DebugFeature(boolean useSharedPref) {
            this(new Integer[]{FLAG_FEATURE_DEFAULT_DISABLED, 1},
                    useSharedPref);
        }

        public DebugFeature(Integer[] featureValues, boolean useSharedPref) {
            this.featureValues = featureValues;
            this.useSharedPref = useSharedPref;
            // Starts at 0 (disabled) until addDebugFeature loads a stored value for pref-backed
            // features.
            this.value = 0;
        }
    }

    /**
     * Holds the flags of one feature, keyed by circle id
     */
    private static class Feature {
        /**
         * Keys are circle ids plus the fallback key "user".
         */
        public HashMap<String, Integer> mFlagsMap;

        /**
         * Each value that cannot be read as an int is logged and skipped, so one bad circle entry
         * does not drop the whole feature.
         */
        public Feature(JSONObject jsonObject) {
            mFlagsMap = new HashMap<String, Integer>();

            for (Iterator<String> iter = jsonObject.keys();iter.hasNext();) {
                String key = iter.next();

                int flag;

                try {
                    flag = jsonObject.getInt(key);
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "Error, in parsing json for a feature flag: " + e.toString());
                    continue;
                }

                mFlagsMap.put(key, flag);
            }
        }

        /**
         * Retrieve flag for a specific circle id, or the "user" default value
         */
        public int getFlag(String circleId) {
            int flag;

            if (mFlagsMap != null) {
                Integer userFlag = mFlagsMap.get(circleId);

                if (userFlag != null) {
                    flag = userFlag;
                } else {
                    Integer defaultFlag = mFlagsMap.get("user");
                    // A circle with its own entry wins over "user"; with neither, the result is
                    // -3, which callers see as a negative error.
                    flag = defaultFlag != null ? defaultFlag : ERROR_NO_CIRCLE_ID_IN_FEATURE;
                }
            } else {
                Logger.error(LOG_TAG, "Feature not initialized!");
                flag = ERROR_FEATURE_NOT_INITIALIZED;
            }

            return flag;
        }

        /**
         * True if any circle's or the "user" value equals flag; unboxing makes == compare int
         * values.
         */
        public boolean hasFlag(int flag) {
            if (mFlagsMap != null) {
                for (Integer i : mFlagsMap.values()) {
                    if (i == flag) {
                        return true;
                    }
                }

                return false;
            }

            return false;
        }

        @Override
        public String toString() {
            return mFlagsMap != null ? mFlagsMap.toString() : "Null MapFlags";
        }
    }

    /**
     * Inner class, so the result goes to fromJson on the instance that started it, even if
     * initialize has replaced the singleton since.
     */
    private class UpdateFeaturesTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            HttpClient.ApiResponse apiResponse;

            Logger.info(LOG_TAG, "getFromApi url: " + BASE_URL);

            try {
                // Without authentication no request is made, and the outcome is the same as a
                // failed request.
                if(User.isAuthenticated(mContext)) {
                    apiResponse = ApiClient.get(mContext, BASE_URL);
                } else {
                    Logger.info(LOG_TAG, "Not authenticated. Skipping...");
                    apiResponse = null;
                }
            } catch (IOException ex) {
                // Network and JSON failures are treated like a bad response: null is returned and
                // the current flags stay.
                apiResponse = null;
            } catch (JSONException ex) {
                apiResponse = null;
            }

            JSONObject featureJson = null;

            // Only HTTP OK is accepted, and the whole response body is used as the feature JSON.
            if (apiResponse != null && apiResponse.status == HttpStatus.OK) {
                Logger.info(LOG_TAG, "Response: " + apiResponse.body.toString());
                featureJson = apiResponse.body;
            } else {
                Logger.error(LOG_TAG, "Error, Bad response");
            }

            return featureJson;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // On any failure the map and cache are kept; the flag is cleared either way so a later
            // update can retry.
            if(jsonObject != null) {
                fromJson(jsonObject);
            }

            mUpdateInProgress = false;
            Logger.info(LOG_TAG, "update completed!");
        }
    }
}
