/*
 * Keeps the location code's state in one private shared-preferences file, typed by the value's
 * Java class. Every accessor takes an optional PolicyEditor. With an editor, writes are queued in
 * its pending map and reads check that map first, so a sequence of changes sees its own writes and
 * is stored by one commit. With a null editor, each write is applied at once. On top of the typed
 * get/put pair sit the active-policy list, the last location snapshot and its count, the serving
 * cell and the server's places.
 */
package com.miritec.android.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.CellLocation;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miritec.android.core.models.gson.LocationPutResponse;
import com.miritec.android.location.database.LocationDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The location code's stored state (shared preferences): active policies, the last saved
 * location, timers and the policies' own values. Writes given a PolicyEditor wait for its
 * commit, and reads through that editor already see them; writes without an editor are stored
 * at once.
 */
public final class PolicyStore {
    private static final String PREFS_NAME = "LocationPolicyStore";
    /**
     * Active policy names, joined with commas into one string.
     */
    private static final String KEY_ACTIVE = "active_policies";
    /**
     * The last saved location as the JSON built by toJson.
     */
    private static final String KEY_LOCATION = "snapshot_location";
    private static final String KEY_SSID = "snapshot_ssid";
    private static final String KEY_LMODE = "snapshot_lmode";
    /**
     * Locations saved since getLocationCount last read and reset it.
     */
    private static final String KEY_COUNT = "location_count";
    /**
     * The serving cell's toString text, compared as plain text.
     */
    private static final String KEY_CELL = "cell_location";
    /**
     * The places list as Gson JSON.
     */
    private static final String KEY_PLACES = "places";

    private PolicyStore() {
    }

    /** Collects writes until commit. */
    public static class PolicyEditor {
        /**
         * Queued writes by key. A null value stands for removing the key when the editor is
         * committed.
         */
        private final Map<String, Object> pending = new HashMap<>();

        public PolicyEditor(Context context) {
        }

        /**
         * Writes every queued entry into one SharedPreferences editor and applies them together,
         * so the stored file never holds only part of the batch. The pending map is then cleared,
         * so the same editor can collect a new batch.
         */
        public void commit(Context context) {
            SharedPreferences.Editor editor = prefs(context).edit();
            for (Map.Entry<String, Object> entry : pending.entrySet()) {
                put(editor, entry.getKey(), entry.getValue());
            }
            editor.apply();
            pending.clear();
        }
    }

    /** The last saved location (null when none), the Wi-Fi it was taken on and its mode. */
    public static class LocationSnapshot {
        public Location location;
        public String ssid;
        public String lMode;
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the same preferences file is reached whatever context
        // the caller holds.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Chooses the typed setter by the value's runtime class. Values of any other class, such as
     * Float or Double, are stored as their toString text. A null value removes the key.
     */
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value.toString());
        }
    }

    /**
     * Queues the value when an editor is given. Otherwise it opens an editor of its own and
     * applies this single change at once.
     */
    private static void write(Context context, String key, Object value, PolicyEditor editor) {
        if (editor != null) {
            editor.pending.put(key, value);
        } else {
            SharedPreferences.Editor prefsEditor = prefs(context).edit();
            put(prefsEditor, key, value);
            prefsEditor.apply();
        }
    }

    /** The editor's value for the key when it holds one, else the stored one; defValue for none. */
    private static Object read(Context context, String key, Object defValue, PolicyEditor editor) {
        // Checks containsKey rather than the value, so a queued removal (null) hides the stored
        // value and yields defValue instead.
        if (editor != null && editor.pending.containsKey(key)) {
            Object value = editor.pending.get(key);
            return value == null ? defValue : value;
        }
        // Reads from getAll, so the value comes back with whatever type it was stored as, and the
        // caller's cast must match that type.
        Object value = prefs(context).getAll().get(key);
        return value == null ? defValue : value;
    }

    public static long getLong(Context context, String key, long defValue, PolicyEditor editor) {
        // The default is boxed to a Long, so the cast succeeds when the key is absent.
        return (Long) read(context, key, defValue, editor);
    }

    public static void putLong(Context context, String key, long value, PolicyEditor editor) {
        write(context, key, value, editor);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue, PolicyEditor editor) {
        return (Boolean) read(context, key, defValue, editor);
    }

    public static void putBoolean(Context context, String key, boolean value, PolicyEditor editor) {
        write(context, key, value, editor);
    }

    public static String getString(Context context, String key, String defValue, PolicyEditor editor) {
        return (String) read(context, key, defValue, editor);
    }

    public static void putString(Context context, String key, String value, PolicyEditor editor) {
        write(context, key, value, editor);
    }

    // region Policies

    public static Set<String> getActivePolicies(Context context, PolicyEditor editor) {
        // An empty stored string splits into no names, giving an empty set. The LinkedHashSet
        // keeps the stored order and drops duplicate names.
        String active = getString(context, KEY_ACTIVE, "", editor);
        return new LinkedHashSet<>(Arrays.asList(TextUtils.split(active, ",")));
    }

    private static void setActivePolicies(Context context, Set<String> policies, PolicyEditor editor) {
        putString(context, KEY_ACTIVE, TextUtils.join(",", policies), editor);
    }

    public static boolean isPolicyActive(Context context, String policy, PolicyEditor editor) {
        return getActivePolicies(context, editor).contains(policy);
    }

    /**
     * Reads and writes through the same editor, so several activations queued on one editor build
     * on each other instead of overwriting.
     */
    public static void activatePolicy(Context context, String policy, PolicyEditor editor) {
        Set<String> policies = getActivePolicies(context, editor);
        policies.add(policy);
        setActivePolicies(context, policies, editor);
    }

    public static void deactivatePolicy(Context context, String policy, PolicyEditor editor) {
        Set<String> policies = getActivePolicies(context, editor);
        policies.remove(policy);
        setActivePolicies(context, policies, editor);
    }

    /** Takes a policy that was shut down off the active list. */
    public static void removePolicy(Context context, String policy, PolicyEditor editor) {
        deactivatePolicy(context, policy, editor);
    }

    /** Clears all stored state. */
    public static void reset(Context context) {
        // Clears only the stored file. Entries still pending in an editor are not touched, and a
        // later commit writes them back.
        prefs(context).edit().clear().apply();
    }

    // endregion

    // region Location

    public static LocationSnapshot getLocationSnapshot(Context context, PolicyEditor editor) {
        LocationSnapshot snapshot = new LocationSnapshot();
        // The location is null both when none was saved and when the stored JSON cannot be read.
        snapshot.location = fromJson(getString(context, KEY_LOCATION, null, editor));
        snapshot.ssid = getString(context, KEY_SSID, null, editor);
        snapshot.lMode = getString(context, KEY_LMODE, null, editor);
        return snapshot;
    }

    /** Stores the location as the latest one and counts it. */
    public static void saveLocationSnapshot(Context context, Location location, String ssid, String lMode,
                                            PolicyEditor editor) {
        // If toJson returns null, putString queues a null, which removes the key, so no stale
        // location is left behind.
        putString(context, KEY_LOCATION, toJson(location), editor);
        putString(context, KEY_SSID, ssid, editor);
        putString(context, KEY_LMODE, lMode, editor);
        // Reads the count through the editor, so two saves queued on one editor count twice. For
        // example, a stored 3 becomes 5.
        write(context, KEY_COUNT, (Integer) read(context, KEY_COUNT, 0, editor) + 1, editor);
    }

    /** Adds a filtered location to the legacy location database, as a batch sample with its Wi-Fi and mode. */
    public static void saveFilteredLocation(LocationDatabase db, Location location, String ssid, String lMode) {
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("latitude", Double.toString(location.getLatitude()));
        metadata.put("longitude", Double.toString(location.getLongitude()));
        metadata.put("accuracy", Float.toString(location.getAccuracy()));
        // Time in seconds for the metadata, while the row's sampling time below stays in
        // milliseconds.
        metadata.put("timestamp", Long.toString(location.getTime() / 1000L));
        metadata.put("lmode", lMode);
        if (ssid != null) {
            metadata.put("ssid", ssid);
        }
        db.addLocation(metadata, location.getTime());
    }

    /** The number of locations saved since the last call; the count starts again at 0. */
    public static int getLocationCount(Context context, PolicyEditor editor) {
        // Returns the count and writes 0 through the same editor. For example, after 4 saves it
        // returns 4, and the next call returns 0 if nothing was saved in between.
        int count = (Integer) read(context, KEY_COUNT, 0, editor);
        write(context, KEY_COUNT, 0, editor);
        return count;
    }

    private static String toJson(Location location) {
        try {
            // Uses short keys that fromJson reads back one for one.
            return new JSONObject()
                    .put("provider", location.getProvider())
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("alt", location.getAltitude())
                    .put("acc", (double) location.getAccuracy())
                    .put("speed", (double) location.getSpeed())
                    .put("bearing", (double) location.getBearing())
                    .put("time", location.getTime())
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static Location fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // A missing provider becomes an empty string. Any other missing or non-numeric field
            // throws JSONException, so the whole location comes back as null.
            Location location = new Location(obj.optString("provider"));
            location.setLatitude(obj.getDouble("lat"));
            location.setLongitude(obj.getDouble("lng"));
            location.setAltitude(obj.getDouble("alt"));
            location.setAccuracy((float) obj.getDouble("acc"));
            location.setSpeed((float) obj.getDouble("speed"));
            location.setBearing((float) obj.getDouble("bearing"));
            location.setTime(obj.getLong("time"));
            return location;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stores the serving cell and tells whether it differs from the one stored before. The first
     * reading only sets the baseline.
     */
    public static boolean isNewCellLocation(Context context, CellLocation cellLocation, PolicyEditor editor) {
        // A null cell counts as no change and leaves the stored cell as it is.
        if (cellLocation == null) {
            return false;
        }
        String cell = cellLocation.toString();
        String previous = getString(context, KEY_CELL, null, editor);
        putString(context, KEY_CELL, cell, editor);
        // The first reading finds no previous value and returns false, but it is still stored. For
        // example, a later reading with different text returns true and replaces the stored value.
        return previous != null && !previous.equals(cell);
    }

    // endregion

    // region Places

    /** Keeps the places the server sent with a location, for the geofence policy. */
    public static void savePlaces(Context context, LocationPutResponse response) {
        // Written at once, without an editor, because this is not part of any policy's batch of
        // changes.
        putString(context, KEY_PLACES, new Gson().toJson(response.places), null);
    }

    static List<LocationPutResponse.Place> getPlaces(Context context) {
        String json = getString(context, KEY_PLACES, null, null);
        List<LocationPutResponse.Place> places = json == null ? null
                : new Gson().<List<LocationPutResponse.Place>>fromJson(json,
                new TypeToken<List<LocationPutResponse.Place>>() { }.getType());
        // Callers always get a list, empty when nothing is stored.
        return places == null ? new ArrayList<LocationPutResponse.Place>() : places;
    }

    // endregion
}
