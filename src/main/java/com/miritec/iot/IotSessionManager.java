/*
 * Keeps one manager per circle id in a static map, each caching the circle's provider states as a
 * JSON object fetched from the server. Reads go through provider, which fetches on first use and
 * falls back to an empty object, so reads return defaults instead of throwing the fetch's checked
 * exceptions. Every command posts through send and then fetches the state again. onAppToBackground
 * drops the cache so the next read fetches anew. Shared preferences record which circle was set up
 * and signed in, and getInstance(Context) uses that record.
 */
package com.miritec.iot;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.utils.HttpStatus;
import com.miritec.iot.model.IotDevice;
import com.miritec.iot.model.site.IotSites;
import com.miritec.iot.model.site.SiteCredentials;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circle's connected home (e.g. the "adt" security system): the providers the server has for
 * the circle, with their sites, devices, home place and state, and the commands sent to them.
 * The state is fetched when first asked for and after each change; a command the server refuses
 * throws ApiException.
 */
public class IotSessionManager {
    private static final String URL = "https://api.example/v3/circles/%s/iot";
    private static final String PREF_CIRCLE_ID = "IOT_CIRCLE_ID";
    private static final String PREF_CONNECTED_CIRCLE_ID = "IOT_CONNECTED_CIRCLE_ID";
    /**
     * Managers are never removed, so each circle's cache lasts as long as the process; the map is
     * guarded by the class lock in getInstance.
     */
    private static final Map<String, IotSessionManager> instances = new HashMap<>();

    /**
     * The application context is kept because the manager outlives any screen through the static
     * map.
     */
    private final Context context;
    private final String circleId;
    /**
     * Null means not fetched yet, or dropped by onAppToBackground; an empty object means fetched
     * with no providers.
     */
    private JSONObject providers;

    private IotSessionManager(Context context, String circleId) {
        this.context = context.getApplicationContext();
        this.circleId = circleId;
    }

    /** The session of the connected-home circle. */
    public static IotSessionManager getInstance(Context context) {
        return getInstance(context, getCircleId(context));
    }

    public static synchronized IotSessionManager getInstance(Context context, String circleId) {
        IotSessionManager manager = instances.get(circleId);
        if (manager == null) {
            manager = new IotSessionManager(context, circleId);
            instances.put(circleId, manager);
        }
        return manager;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.miritec.iot", Context.MODE_PRIVATE);
    }

    /** The circle the connected home is set up in: the one chosen, else the active circle. */
    public static String getCircleId(Context context) {
        // The chosen circle is written only by login; until then, the active circle is used, read
        // again on each call.
        return getPreferences(context).getString(PREF_CIRCLE_ID, CircleManager.getInstance(context).getActiveCircleId());
    }

    /** The circle whose connected home this phone signed in to; "" before any. */
    public static String getConnectedCircleId(Context context) {
        // Set by login and removed by logout.
        return getPreferences(context).getString(PREF_CONNECTED_CIRCLE_ID, "");
    }

    private String url(String provider, String action) {
        // Provider "p" and action "login" give the base address with this manager's circle id,
        // followed by "/p/login".
        return String.format(URL, circleId) + "/" + provider + "/" + action;
    }

    /** The provider's state; an empty object when the server has none. */
    private synchronized JSONObject provider(String provider) {
        if (providers == null) {
            try {
                // A failed fetch leaves providers null, so the next read tries again instead of
                // caching the failure.
                refresh();
            } catch (IOException | JSONException | ApiException e) {
                return new JSONObject();
            }
        }
        JSONObject state = providers != null ? providers.optJSONObject(provider) : null;
        // A missing or non-object entry reads as an empty object, so the callers' opt lookups give
        // false, null or zero length.
        return state != null ? state : new JSONObject();
    }

    /** Fetches the circle's connected-home state. */
    public synchronized void refresh() throws IOException, JSONException, ApiException {
        HttpClient.ApiResponse answer = ApiClient.get(context, String.format(URL, circleId));
        // A non-2xx answer throws and leaves the previous cache in place.
        if (!HttpStatus.isSuccessful(answer.status)) {
            throw new ApiException(answer.status, answer.message);
        }
        providers = answer.json.optJSONObject("providers");
        if (providers == null) {
            // An answer without providers is cached as empty, so reads do not fetch again on every
            // call.
            providers = new JSONObject();
        }
    }

    public void refreshSites() throws IOException, JSONException, ApiException {
        refresh();
    }

    /** Sends the call; a refusal throws, and the state is fetched again after it. */
    private JSONObject send(String provider, String action, Map<String, String> params)
            throws IOException, JSONException, ApiException {
        // params is null for actions that send nothing, as logout, verify and reset do.
        HttpClient.ApiResponse answer = ApiClient.post(context, url(provider, action), params);
        if (!HttpStatus.isSuccessful(answer.status)) {
            throw new ApiException(answer.status, answer.message);
        }
        // The state is fetched again after a successful call; if that fetch fails, its exception
        // is thrown even though the call itself went through.
        refresh();
        // The post's own JSON body is returned, not the refreshed state.
        return answer.json;
    }

    /** Signs the circle in to the provider with the user's "name:password"; false when refused. */
    public boolean login(String provider, String authString) throws JSONException, IOException, ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("auth", authString);
        HttpClient.ApiResponse answer = ApiClient.post(context, url(provider, "login"), params);
        // Refused credentials give false instead of an exception; any other non-2xx answer still
        // throws.
        if (answer.status == 401 || answer.status == 403) {
            return false;
        }
        if (!HttpStatus.isSuccessful(answer.status)) {
            throw new ApiException(answer.status, answer.message);
        }
        // The circle is recorded before the state is fetched, so a failed fetch after a good
        // sign-in still leaves the circle chosen and connected.
        getPreferences(context).edit().putString(PREF_CIRCLE_ID, circleId).putString(PREF_CONNECTED_CIRCLE_ID, circleId).apply();
        refresh();
        return true;
    }

    public void logout(String provider) throws JSONException, IOException, ApiException {
        send(provider, "logout", null);
        // The preference is removed only after send, including its fetch, succeeds; a failure
        // keeps the connected circle.
        getPreferences(context).edit().remove(PREF_CONNECTED_CIRCLE_ID).apply();
    }

    /** Whether the provider's account still answers for the circle. */
    public boolean verifySite(String provider) throws JSONException, IOException, ApiException {
        // False when the answer lacks a verified flag.
        return send(provider, "verify", null).optBoolean("verified");
    }

    /** Unbinds the site from its home place. */
    public boolean resetSite(String provider) throws JSONException, IOException, ApiException {
        send(provider, "reset", null);
        return true;
    }

    public boolean bindDevice(IotDevice device, String placeId) throws JSONException, IOException, ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", device.getId());
        params.put("placeId", placeId);
        send("adt", "bind", params);
        return true;
    }

    /**
     * Every command goes to the provider's command action with its name and place; the four public
     * commands differ only in the name sent.
     */
    private void command(String provider, String command, String placeId) throws JSONException, IOException, ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("command", command);
        params.put("placeId", placeId);
        send(provider, "command", params);
    }

    public void armAway(String provider, String placeId, String circleId) throws JSONException, IOException, ApiException {
        command(provider, "armAway", placeId);
    }

    public void armStay(String provider, String placeId, String circleId) throws JSONException, IOException, ApiException {
        command(provider, "armStay", placeId);
    }

    public void disarm(String provider, String placeId, String circleId) throws JSONException, IOException, ApiException {
        command(provider, "disarm", placeId);
    }

    public void turnOnLights(String provider, String placeId, String circleId) throws JSONException, IOException, ApiException {
        command(provider, "lightsOn", placeId);
    }

    /** The app went to the background: the state is fetched again when next asked for. */
    public synchronized void onAppToBackground(Context context) {
        // Only the cache is cleared; the manager stays in the map and is reused.
        providers = null;
    }

    public boolean hasProvider(String provider) {
        // Zero length means the server had no entry for the provider or the fetch failed.
        return provider(provider).length() > 0;
    }

    public boolean isProviderActive(String provider) {
        // Reads the connected flag, which is false when missing.
        return provider(provider).optBoolean("connected");
    }

    public boolean isConnected(String provider) {
        return provider(provider).optBoolean("connected");
    }

    public boolean isEnabled(String provider) {
        return provider(provider).optBoolean("enabled");
    }

    public boolean hasSites(String provider) {
        JSONObject sites = provider(provider).optJSONObject("sites");
        return sites != null && sites.length() > 0;
    }

    public boolean hasPlace(String provider) {
        // Both a missing and an empty place id count as no place.
        return !TextUtils.isEmpty(getPlaceId(provider));
    }

    public String getPlaceId(String provider) {
        // The null fallback makes a missing id come back as null rather than an empty string.
        return provider(provider).optString("placeId", null);
    }

    /** The system's state ("armedAway", "armedStay" or "disarmed"); null before any. */
    public String getState(String provider) {
        return provider(provider).optString("state", null);
    }

    /** The provider's own sign-in page; null when it has none. */
    public SiteCredentials getCredentials(String provider) {
        JSONObject credentials = provider(provider).optJSONObject("credentials");
        // A new SiteCredentials is built from the object on each call.
        return credentials != null ? new SiteCredentials(credentials) : null;
    }

    /** The sites of each provider (each provider has one site). */
    public synchronized IotSites getSites() {
        Map<String, IotSites.Site> sites = new HashMap<>();
        // Uses the same lazy fetch as provider; a failed fetch returns an empty set of sites.
        if (providers == null) {
            try {
                refresh();
            } catch (IOException | JSONException | ApiException e) {
                return new IotSites(sites);
            }
        }
        JSONObject all = providers != null ? providers : new JSONObject();
        for (Iterator<String> names = all.keys(); names.hasNext(); ) {
            String name = names.next();
            // provider takes the same lock again, which Java allows for the thread holding it; a
            // provider without sites passes null to Site.
            JSONObject site = provider(name).optJSONObject("sites");
            sites.put(name, new IotSites.Site(site));
        }
        return new IotSites(sites);
    }
}
