/*
 * Reads a circle's connected-home sites. The map handed in keys each Site by provider, and each
 * Site turns its JSON's devices array into IotDevice objects. A lookup never returns null, so
 * callers can list devices without checking.
 */
package com.miritec.iot.model.site;

import com.miritec.iot.model.IotDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The connected-home sites of a circle, by provider.
 */
public class IotSites {
    private final Map<String, Site> sites;

    public IotSites(Map<String, Site> sites) {
        this.sites = sites;
    }

    /** The provider's site; an empty one when the provider has none. */
    public Site getSite(String provider) {
        Site site = sites.get(provider);
        // A provider missing from the map, or mapped to null, gets a fresh Site built from null
        // JSON, whose device list is empty; nothing is added to the map.
        return site != null ? site : new Site(null);
    }

    /** A site and its devices. */
    public static class Site {
        private final List<IotDevice> devices = new ArrayList<>();

        public Site(JSONObject json) {
            // With null JSON or no devices array, list stays null and the loop adds nothing.
            JSONArray list = json != null ? json.optJSONArray("devices") : null;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject device = list.optJSONObject(i);
                // optString gives an empty string for a missing id or name.
                devices.add(new IotDevice(device.optString("id"), device.optString("name")));
            }
        }

        public List<IotDevice> getDevices() {
            return Collections.unmodifiableList(devices);
        }
    }
}
