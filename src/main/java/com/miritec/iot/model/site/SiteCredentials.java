/*
 * Wraps the provider's sign-in JSON as given and reads url and token from it on each call, so a
 * missing key shows up only when its getter runs.
 */
package com.miritec.iot.model.site;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the provider's own sign-in page is reached: its URL and the token to show it with. A
 * provider signed in to through the app's form has none.
 */
public class SiteCredentials {
    private final JSONObject json;

    public SiteCredentials(JSONObject json) {
        this.json = json;
    }

    public String getUrl() throws JSONException {
        // getString throws JSONException when the key is absent.
        return json.getString("url");
    }

    public String getToken() throws JSONException {
        return json.getString("token");
    }
}
