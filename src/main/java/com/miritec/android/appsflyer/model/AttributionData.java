/*
 * Holds a user's install attribution (media source, campaign, and whether it was reported to the
 * platform) and stores it as JSON in a private SharedPreferences file under one key. save
 * serializes with a plain Gson. get reads the string back and parses it through fromJson, which
 * uses a Gson built with Life360AdapterFactory. create is how new instances are made, and
 * getUserPropertiesJson exposes the fields under prefixed metric keys.
 */
package com.miritec.android.appsflyer.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.miritec.android.core.models.gson.Life360AdapterFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AttributionData {
    public static final String PREF_APPSFLYER_USER_ATTRIBUTTION_DATA_KEY = "PREF_APPSFLYER_USER_ATTRIBUTTION_DATA_KEY";
    protected static final String FLAG_KEY_IS_SENT_TO_PLATFORM = "is sent to platform";
    protected static final String METRIC_KEY_MEDIA_SOURCE = "media source";
    protected static final String METRIC_KEY_CAMPAIGN = "campaign";
    /**
     * Prefix joined with a space to each metric name when building the keys in
     * getUserPropertiesJson.
     */
    protected static final String METRIC_KEY_BASE_CIRCLE_MEMBER = "[AppsFlyerCircleMember]";
    private static final String TAG = "AttributionData";
    
    private static final String ATTRIBUTION_PREFERENCES_FILE = "user-attribution-preferences";

    public abstract String mediaSource();
    public abstract String campaign();
    public abstract boolean isSentToPlatform();

    public static TypeAdapter<AttributionData> typeAdapter(Gson gson) {
        return new AutoValue_AttributionData.GsonTypeAdapter(gson);
    }

    public static AttributionData fromJson(String json) {
        Gson gson =  new GsonBuilder()
                .registerTypeAdapterFactory(Life360AdapterFactory.create())
                .create();

        return gson.fromJson(json, AttributionData.class);
    }

    /**
     * Passing a null attributionData writes a null string, which SharedPreferences treats as
     * removing the key; get then returns null. apply() writes to disk in the background, but the
     * in-memory preferences change at once, so a following get sees the new value.
     */
    public static void save(Context context, AttributionData attributionData) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        final String attributionKeyData = attributionData != null ? new Gson().toJson(attributionData) : null;
        context.getSharedPreferences(ATTRIBUTION_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString(PREF_APPSFLYER_USER_ATTRIBUTTION_DATA_KEY, attributionKeyData).apply();
    }

    /**
     * Returns null when nothing has been saved or the key was cleared; otherwise it parses the
     * stored JSON.
     */
    public static AttributionData get(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        SharedPreferences preferences = context.getSharedPreferences(ATTRIBUTION_PREFERENCES_FILE, Context.MODE_PRIVATE);
        String retValue = preferences.getString(PREF_APPSFLYER_USER_ATTRIBUTTION_DATA_KEY, null);

        if (retValue == null) {
            return null;
        }

        return AttributionData.fromJson(retValue);
    }

    /**
     * Each key is the prefix, a space and the metric name. For example, media source "x" becomes
     * "[AppsFlyerCircleMember] media source": "x", and the boolean flag is stored under
     * "[AppsFlyerCircleMember] is sent to platform".
     */
    public JSONObject getUserPropertiesJson() {
        JSONObject properties = new JSONObject();
        try {
            properties.put(AttributionData.METRIC_KEY_BASE_CIRCLE_MEMBER + " " +
                    AttributionData.METRIC_KEY_MEDIA_SOURCE, mediaSource());
            properties.put(AttributionData.METRIC_KEY_BASE_CIRCLE_MEMBER + " " +
                    AttributionData.METRIC_KEY_CAMPAIGN, campaign());
            properties.put(AttributionData.METRIC_KEY_BASE_CIRCLE_MEMBER + " " +
                    AttributionData.FLAG_KEY_IS_SENT_TO_PLATFORM, isSentToPlatform());
        } catch(JSONException e) {
            // ignored; the properties gathered so far are returned
        }

        return properties;
    }

    /**
     * Builds the concrete AutoValue_AttributionData with the three values in constructor order.
     */
    public static AttributionData create(String mediaSource, String campaign, boolean isSentToPlatform) {
        return new  AutoValue_AttributionData(mediaSource, campaign, isSentToPlatform);
    }

    @Override
    public String toString() {
        return new String("mediaSource: " + mediaSource() + " campaign: " + campaign() + "isSentToPlatform: " + isSentToPlatform());
    }

    /**
     * Only media source and campaign are compared; the sent flag is ignored. A sent and an unsent
     * record with the same source and campaign therefore count as equal.
     */
    public boolean compareData(AttributionData data) {
        if (data == null) {
            return false;
        }
        if (mediaSource().equals(data.mediaSource())
                && campaign().equals(data.campaign())) {
            return true;
        }
        return false;
    }
}
