/*
 * Reads and interprets server-driven feature flags. Each flag is an int stored by
 * FeaturesContract, keyed by a string feature id and an optional circle id. The public checks all
 * go through getFlag. isEnabled treats any positive value as on, while the four-argument isEnabled
 * matches one exact variant value. Negative values are error codes: the checking methods log them,
 * and a -1 starts an immediate refresh through update. The active circle comes from the
 * "active_circle_id" setting. getLocationUpdateFreq turns the premium or standard frequency flag
 * into a sampling interval in milliseconds.
 */
package com.miritec.android.core.models.gson;

import android.content.Context;

import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.providers.FeaturesContract;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.capability.CapabilityChecker;

import java.util.Locale;

import org.json.JSONObject;

public class Features {

    private static final String LOG_TAG = "Features";

    /**
     * The string constants are the feature ids passed to the lookup methods. The int constants
     * next to them are the values that isEnabled(context, id, circleId, featureFlag) or get
     * compare against.
     */
    public final static String MULTI_STEP_CREATE_ACCOUNT = "fue-create-account-multistep";
    public static final String FEATURE_MAP_SHORTCUT = "mapShortcut";
    public static final int FLAG_MAP_SHORTCUT_ON = 1;
    public final static String FEATURE_REAL_TIME_LOCATION = "realTimeLocation";
    /**
     * Variant values for the real-time location flag; isEnabled with three arguments is true for
     * all of them, so pick one variant with the four-argument overload.
     */
    public static final int FEATURE_REAL_TIME_LOCATION_VARIANT_CONNECTION = 1;
    public static final int FEATURE_REAL_TIME_LOCATION_VARIANT_SUBSCRIPTION = 2;
    public static final int FEATURE_REAL_TIME_LOCATION_VARIANT_IMPORT = 3;
    public final static String FEATURE_REAL_TIME_LOCATION_DEV = "realTimeLocationDevelop";
    public final static String FEATURE_REAL_TIME_LOCATION_ADMIN = "realTimeLocationAdmin";
    public final static String FEATURE_LOCATION_BATCHING = "locationBatch";
    public final static String FEATURE_NETWORK_MANAGER = "networkManager";
    public final static String FEATURE_QUERY_POINTS_ON_DUPLICATION = "filterQueryOnDuplication";
    public final static String FEATURE_SHAKE_TO_FEEDBACK = "shake-feedback";
    public static final String FEATURE_PULSING_PIN = "pulsingPin";
    public final static String FEATURE_REAL_TIME_ANIMATION = "androidRealtimeAnimation";
    public final static String FEATURE_REFRESH_LOCATION_FROM_SRT = "refreshLocationFromSRT";
    public final static String FEATURE_USE_LAST_LOCATION_AFTER_TIMEOUT = "useLastLocationOnTimeout";
    public final static String FEATURE_MQTT_DISCONNECT_ON_CYCLE = "mqttDisconnectOnCycle";

    public final static String FEATURE_TEST_MOCK_INSTALL = "testMockInstall";
    public final static String FEATURE_DRIVER_LOCATION_UPDATE_FREQ = "driverLocationUpdateFrequency";
    public final static String FEATURE_BATTERY_TRACKING = "batteryTracking";
    public final static String FEATURE_DISABLE_WIFI_SCAN_ANALYSIS = "disableWiFiScanAnalysis";
    public final static String FEATURE_DVB_MERGE_SAME_DRIVE_IDS = "dvbMergeSameDriveIds";
    public final static String FEATURE_DVB_FIX_ONE_RECORD_TRIPS = "dvbFixOneRecordTrips";
    public static final String FEATURE_DVB_DRIVER_PROTECT_LITE = "premiumDpLite";
    public static final String FEATURE_DVB_DRIVER_BEHAVIOR = "driverBehavior";
    public static final String FEATURE_DVB_TRIP_TAGGING = "dvb-trip-tag";
    public static final String FEATURE_LOG_LOCATION_SEND = "sendLocationMetric";
    public static final String FEATURE_DVB_SERVICE_REFACTOR = "dvbServiceRefactor";
    public static final String FEATURE_DVB_SKIP_BATTERY_CHARGING_CHECK = "dvbSkipBatteryChargingCheck";
    public static final String FEATURE_DVB_SUPPORT_DEVICE_DEBUG = "dvbSupportDeviceDebug";
    public static final String FEATURE_DVB_SEND_SUPPORTED_KILLSWITCH = "dvbSendSupportedKillswitch";
    public static final String FEATURE_DVB_SKIP_DRIVE_END_REPORT = "dvbSkipDriveEndReport";
    public static final String FEATURE_EDIT_LOCATION_NAMES_FROM_HISTORY = "editLocationNamesFromHistory";
    public static final String FEATURE_NAME_LOCATION_FROM_HISTORY = "nameLocationFromHistory";

    public static final String FEATURE_ID_NAME_LOCATION = "name-location";
    public static final String FEATURE_ID_LAUNCH_TIME_TRACKING = "advanced-launch-time-tracking";
    public static final String FEATURE_ID_MAP_OPTIONS = "mapOptions";
    public static final String FEATURE_ID_OPEN_TRACING = "openTracingAndroid";
    public static final String FEATURE_ID_FOURSQUARE_PLACES = "foursquarePlaces";
    public static final String FEATURE_ID_LOCATION_UPDATE_FREQUENCY = "locationUpdateFrequency";
    public static final String FEATURE_ID_EMERGENCY_CONTACTS_PROMO_DIALOG = "emergency_contacts_promotional_dialog";
    /**
     * Compare these with the "name-location" flag through the four-argument isEnabled; both count
     * as enabled in the three-argument form.
     */
    public static final int FLAG_NAME_LOCATION_OFF_AND_PLACES_ON_PLATFORM_ON = 1;
    public static final int FLAG_NAME_LOCATION_ON_AND_PLACES_ON_PLATFORM_ON = 2;

    public static final String FEATURE_CIRCLE_CODES_NON_ADMIN = "circleCodesNonAdmin";
    public static final String FEATURE_TOOLTIP_TAGGING = "tooltipTagging";

    public static final String FEATURE_DP_PILLAR_CARD = "driverCarePillarCard";
    /**
     * Variant values start at 2, so variant 1 or any other positive value also reads as enabled
     * but matches none of these.
     */
    public static final int FEATURE_DP_PILLAR_CARD_VARIANT_2 = 2;
    public static final int FEATURE_DP_PILLAR_CARD_VARIANT_3 = 3;
    public static final int FEATURE_DP_PILLAR_CARD_VARIANT_4 = 4;

    public static final String FEATURE_ADD_LOCATION_TIMER_JITTER = "addLocationTimerJitter";

    public static final String FEATURE_ID_SMART_REALTIME = "smartRealTime";

    public static final String FEATURE_MAP_ENHANCEMENTS = "mapEnhancements";

    public static final String FEATURE_ID_PREMIUM_LOCATION_UPDATE_FREQUENCY = "premiumLocationUpdateFrequency";

    public static final String FEATURE_CRASH_FALSE_POSITIVE = "crashFalsePositive";

    public static final String FEATURE_LOCATION_CLUSTERING = "locationClustering";

    public static final String FEATURE_ENABLE_USER_ID_CLEAR = "enableUserIdClear";

    public static final String FEATURE_MAP_TOUR_JOINER_WELCOME = "mapTourJoineeWelcome";
    public static final String FEATURE_DEBUG_OPTIONS = "enableDebugOptions";

    public static final String FEATURE_CIRCLES_SWITCHER_IN_SIDE_MENU = "sideMenuCircleSwitcher";

    public static final String FEATURE_ID_PLACE_SORT = "placeSort";
    /**
     * Distance is 0, which equals an unset or off flag: isEnabled(context, FEATURE_ID_PLACE_SORT,
     * c) is false, but isEnabled(context, FEATURE_ID_PLACE_SORT, c, FLAG_PLACE_SORT_DISTANCE) is
     * true.
     */
    public static final int FLAG_PLACE_SORT_DISTANCE = 0;
    public static final int FLAG_PLACE_SORT_PROMINENCE = 1;

    public static final String FEATURE_KOKO = "koko";
    public static final String FEATURE_SEND_RIDE = "send_ride";

    public static final String FEATURE_LOCATION_V2_DRIVE = "locationV2Drive";
    public static final String FEATURE_LOCATION_V2_GEOFENCES = "locationV2Geofences";
    public static final String FEATURE_LOCATION_V2_ACTIVITY_DETECTION = "locationV2ActivityDetection";
    public static final String FEATURE_LOCATION_V2_MOVEMENT = "locationV2Movement";
    public static final String FEATURE_LOCATION_V2_FOREGROUND = "locationV2Foreground";
    public static final String FEATURE_LOCATION_V2_HEARTBEAT = "locationV2Heartbeat";
    public static final String FEATURE_LOCATION_V2_ON_DEMAND = "locationV2OnDemand";
    public static final String FEATURE_LOCATION_V2_SRT = "locationV2SRT";
    public static final String FEATURE_LOCATION_V2_LOCATION_RECEIVER_DISABLE = "locationV2LocationReceiverDisable";
    public static final String FEATURE_LOCATION_V2_FGSVC_DURING_SAMPLING = "locationV2FgSvcDuringSampling";
    public static final String FEATURE_LOCATION_V2_LEGACY_DB_SYNC_DISABLE = "locationV2LegacyDbSyncDisable";
    public static final String FEATURE_LOCATION_V2_WAKEUP = "locationV2Wakeup";

    public static final String FEATURE_LOW_CONFIDENCE_CRASH_ENABLED = "lowConfidenceCrashEnabled";

    public static final String FEATURE_NETWORK_REQUEST_RETRY = "networkRequestRetry";
    public static final String FEATURE_DISABLE_LOGOUT_UNAUTHORIZED_USER = "disableLogoutUnauthorizedUser";
    public static final String FEATURE_DISABLE_API_BLOCK_ON_UNAUTHORIZED_USER = "disableApiBlockOnUnauthorizedUser";

    public static final String FEATURE_DISABLE_APPBOY_ATTIBUTE_SERVICE = "disableAppboyAttributesAndroidClient";

    public static final String FEATURE_FACEBOOK_LOGIN = "facebookSignIn";

    public static final String FEATURE_ID_SMS_RETRY = "smsRetry";

    public static final String FEATURE_DONT_USE_LAST_KNOWN_LOCATION = "dontUseLastKnownLocation";

    public static final String FEATURE_IN_APP_CRASH_FEEDBACK_KILL_SWITCH = "inAppCrashFeedbackKillSwitch";

    public static final String FEATURE_MOVEMENT_POLICY_V2 = "movementPolicy2";

    /**
     * Private codes read only by getLocationUpdateFreq. Any value outside 1..9, including 0 and
     * error codes, falls to that method's default.
     */
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_SEVEN_AND_HALF_MINUTE_FLAG = 1;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TEN_MINUTE_FLAG = 2;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_MINUTE_FLAG = 3;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_FIVE_MINUTE_FLAG = 4;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_MINUTE_FLAG = 5;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_FIVE_MINUTE_FLAG = 6;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_MINUTE_FLAG = 7;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_FIVE_MINUTE_FLAG = 8;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FIFTY_MINUTE_FLAG = 9;

    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_A = 1;
    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_B = 2;
    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_C = 3;
    public final static String FEATURE_ID_EMERGENCY_CONTACTS_EXISTING_FUE = "emergency_contacts_existing_fue";

    public static final String FEATURE_CONSECUTIVE_ACTION = "consecutive_action";
    public final static String FEATURE_ID_PREMIUM_CRIME_SEX = "premiumCrimeSex";
    public static final int FLAG_FEATURE_CONSECUTIVE_ACTION_AVATAR = 2;

    public final static String FEATURE_FLAG_PREMIUM_SKU_DRIVER_BEHAVIOR = "skuDriverBehavior";
    public final static String FEATURE_FLAG_PREMIUM_SKU_CRASH_DETECTION = "skuCrashDetection";
    public final static String FEATURE_FLAG_PREMIUM_SKU_SEX_OFFENDERS = "skuSexOffenders";
    public final static String FEATURE_FLAG_PREMIUM_SKU_CRIME = "skuCrime";
    public final static String FEATURE_FLAG_PREMIUM_SKU_STOLEN_PHONE = "skuStolenPhone";
    public final static String FEATURE_FLAG_PREMIUM_SKU_LIVE_ADVISOR = "skuLiveAdvisor";
    public final static String FEATURE_FLAG_PREMIUM_SKU_ROADSIDE_ASSISTANCE = "skuRoadsideAssistance";
    public final static String FEATURE_FLAG_PREMIUM_SKU_PRIORITY_LOCATION = "skuPriorityLocation";
    public final static String FEATURE_FLAG_PREMIUM_SKU_ONE_MONTH_HISTORY = "skuOneMonthHistory";
    public final static String FEATURE_FLAG_PREMIUM_SKU_SAME_DAY_EMAIL = "skuSameDayEmail";
    public final static String FEATURE_FLAG_PREMIUM_SKU_UNLIMITED_PLACES = "skuUnlimitedPlaces";
    public final static String FEATURE_FLAG_PREMIUM_SKU_FASTER_LOCATION_UPDATES = "skuFasterLocationUpdates";

    public final static String FEATURE_ID_BLOCK_UNTIL_ACTIVE = "block-until-active-v2";
    public static final String FEATURE_DP_NO_COMMITMENT_TRIAL = "premiumNoCommitment";
    public static final String FEATURE_DP_NO_COMMITMENT_STATUS = "premiumNoCommitStatus";
    /**
     * FLAG_NO_TRIAL_BEGAN is 0, so it cannot be told apart from a flag that is off or absent.
     */
    public static final int FLAG_TRIAL_COMPLETED = 2;
    public static final int FLAG_TRIAL_IN_PROGRESS = 1;
    public static final int FLAG_NO_TRIAL_BEGAN = 0;
    public static final String FEATURE_ID_RECOMMENDER_V2_MANUAL_ADD_TURNOFF = "rec-manual-add-turn-off";

    public static final String FEATURE_CONFETTI = "confetti";
    /**
     * Variants 1 through 10. Match one exactly with the four-argument isEnabled.
     */
    public static final int FEATURE_CONFETTI_VARIANT_BATS = 1;
    public static final int FEATURE_CONFETTI_VARIANT_CANDY_CORN = 2;
    public static final int FEATURE_CONFETTI_VARIANT_SNOWFLAKE = 3;
    public static final int FEATURE_CONFETTI_VARIANT_EASTER_EGG = 4;
    public static final int FEATURE_CONFETTI_VARIANT_LEAVES = 5;
    public static final int FEATURE_CONFETTI_VARIANT_FIREWORKS = 6;
    public static final int FEATURE_CONFETTI_VARIANT_HEARTS = 7;
    public static final int FEATURE_CONFETTI_VARIANT_FLOWERS = 8;
    public static final int FEATURE_CONFETTI_VARIANT_PIZZA = 9;
    public static final int FEATURE_CONFETTI_VARIANT_EARTH = 10;

    public static final int FLAG_SHAKE_TO_FEEDBACK_EMAIL_BETA = 2;

    /**
     * CONTROL is 1, a positive value, so the three-argument isEnabled reports the control group as
     * enabled too. Use an exact match to separate the arms.
     */
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_CONTROL = 1;
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE = 2;
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_IN_PERSON = 3;
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_CONVERSATION = 4;
    public static final int FLAG_FEATURE_BLOCK_UNTIL_ACTIVE_WITH_CONVERSATION_AND_IN_PERSON = 5;

    public final static String FEATURE_HATS = "hats";
    public final static int FEATURE_HATS_VARIANT_SANTA = 1;
    public final static int FEATURE_HATS_VARIANT_PILGRIM = 2;
    public final static int FEATURE_HATS_VARIANT_LEPRECHAUN = 3;
    public final static int FEATURE_HATS_VARIANT_CROWN = 4;
    public final static int FEATURE_HATS_VARIANT_BUNNY = 5;
    public final static int FEATURE_HATS_VARIANT_PUPPY = 6;

    /**
     * Passes the server JSON straight to the store, which every later read depends on.
     */
    public static void initialize(Context context, JSONObject featuresJson) {
        FeaturesContract.initialize(context, featuresJson);
    }

    public static boolean isInitialized(Context context) {
        return FeaturesContract.isInitialized(context);
    }

    /**
     * Any positive value counts as on. For example, a stored variant 3 returns true. An error code
     * is logged, passed to handleError, and returns false.
     */
    public static boolean isEnabled(Context context, String id, String circleId) {
        int enabledFlag = getFlag(context, id, circleId);
        if (enabledFlag < 0) // negative flags are error codes
        {
            Logger.log(LOG_TAG, "Error reading feature flag, reason code: " + enabledFlag);
            handleError(context, enabledFlag);
        }
        // Zero and negative error codes both give false.
        return enabledFlag > 0;
    }

    /**
     * When no active circle is stored, getActiveCircleId returns null, so this makes the same
     * lookup as isEnabledForAnyCircle.
     */
    public static boolean isEnabledForActiveCircle(Context context, String id) {
        return isEnabled(context, id, getActiveCircleId(context));
    }

    public static boolean isEnabledForAnyCircle(Context context, String id) {
        return isEnabled(context, id, null);
    }

    /**
     * Returns true only on an exact match. A stored 3 checked against 2 gives false. Errors are
     * logged and handled the same way as in the boolean overload.
     */
    public static boolean isEnabled(Context context, String id, String circleId, int featureFlag) {
        int enabledFlag = getFlag(context, id, circleId);

        if (enabledFlag < 0) // negative flags are error codes
        {
            Logger.log(LOG_TAG, "Error reading feature flag, reason code: " + enabledFlag);
            handleError(context, enabledFlag);
        }

        return enabledFlag == featureFlag;
    }

    /**
     * Returns the raw value, negative error codes included, so callers must check for values below
     * zero themselves.
     */
    public static int get(Context context, String id, String circleId) {
        int featureFlag = getFlag(context, id, circleId);

        if (featureFlag < 0) // negative flags are error codes
        {
            Logger.log(LOG_TAG, "Error reading feature flag, reason code: " + featureFlag);
            handleError(context, featureFlag);
        }

        return featureFlag;
    }

    /**
     * Uses the active circle but skips the error logging and handleError, so a -1 here does not
     * trigger a refresh.
     */
    public static int get(Context context, String id) {
        int featureFlag = getFlag(context, id, getActiveCircleId(context));
        return featureFlag;
    }

    /**
     * Maps the flag from getLocationUpdateFlag to an interval in milliseconds. For example, flag 3
     * gives 1200000 ms, which is 20 minutes.
     */
    public static long getLocationUpdateFreq(Context context) {
        long locationUpdateFreq;
        switch (getLocationUpdateFlag(context)) {
            case FLAG_LOCATION_UPDATE_FREQUENCY_SEVEN_AND_HALF_MINUTE_FLAG:
                locationUpdateFreq = 450000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_TEN_MINUTE_FLAG:
                locationUpdateFreq = 600000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_MINUTE_FLAG:
                locationUpdateFreq = 1200000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_FIVE_MINUTE_FLAG:
                locationUpdateFreq = 1500000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_MINUTE_FLAG:
                locationUpdateFreq = 1800000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_FIVE_MINUTE_FLAG:
                locationUpdateFreq = 2100000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_MINUTE_FLAG:
                locationUpdateFreq = 2400000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_FIVE_MINUTE_FLAG:
                locationUpdateFreq = 2700000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_FIFTY_MINUTE_FLAG:
                locationUpdateFreq = 3000000;
                break;
            // Covers 0, unknown values and error codes, giving 15 minutes (900000 ms).
            default:
                locationUpdateFreq = 900000;
                break;
        }

        return locationUpdateFreq;
    }

    /**
     * Only -1 gets a reaction: an immediate update with no listener. Other negative codes are just
     * logged by the caller.
     */
    private static void handleError(Context context, int enabledFlag) {
        switch (enabledFlag) {
            case -1:
                update(context, true);
                break;
        }
    }

    public static void clear(Context context) {
        FeaturesContract.clearMethod(context);
    }

    /**
     * Refreshes with no completion listener.
     */
    public static void update(Context context, boolean immediate) {
        update(context, immediate, null);
    }

    public static void update(Context context, boolean immediate, FeaturesContract.FeaturesUpdatedListener listener) {
        FeaturesContract.update(context, immediate, listener);
    }

    /**
     * The single point where flag values are read from the store. Every public check and the
     * frequency lookup pass through here.
     */
    private static int getFlag(Context context, String id, String circleId) {
        int enabledFlag = FeaturesContract.get(context, id, circleId);
        return enabledFlag;
    }

    /**
     * The premium frequency flag wins only when the premium SKU is on for some circle and that
     * flag is positive. Otherwise the standard frequency flag is used. Trace: SKU on and premium
     * flag 2 returns 2, which is 600000 ms. SKU on but premium flag 0 falls through to the
     * standard flag.
     */
    private static int getLocationUpdateFlag(Context context) {
        String activeCircleId = getActiveCircleId(context);
        // The active circle id is only logged. Both frequency lookups below pass null as the
        // circle.
        Logger.log(LOG_TAG, "Getting location update feature flag. Active circle id = " + activeCircleId);
        int enabledFlag;
        if (isEnabledForAnyCircle(context, FEATURE_FLAG_PREMIUM_SKU_FASTER_LOCATION_UPDATES)) {
            // Read through getFlag directly, so a -1 here does not trigger handleError. Only the
            // SKU check above does.
            enabledFlag = getFlag(context, FEATURE_ID_PREMIUM_LOCATION_UPDATE_FREQUENCY, null);
            if (enabledFlag > 0) {
                return enabledFlag;
            }
        }
        enabledFlag = getFlag(context, FEATURE_ID_LOCATION_UPDATE_FREQUENCY, null);
        return enabledFlag;
    }

    private static String getActiveCircleId(Context context) {
        // Returns null when the setting has never been written.
        return SettingsPrefs.getString(context, "active_circle_id", null);
    }

    /**
     * True whenever CapabilityChecker supports Locale.US, whatever the flags say. Otherwise the
     * premiumDpLite flag must be positive in some circle.
     */
    public static boolean isDBQualifiedApp(Context context) {
        if (CapabilityChecker.isSupported(Locale.US)) {
            return true;
        } else {
            return isEnabledForAnyCircle(context, FEATURE_DVB_DRIVER_PROTECT_LITE);
        }
    }

}
