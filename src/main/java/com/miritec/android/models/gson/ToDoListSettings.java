/*
 * Holds one list's notification and visibility flags together with user and list ids, and moves
 * the flags to and from a remote settings endpoint. The static get builds the URL from a list id,
 * fetches it through ApiClient and parses the body into a new instance. save posts this instance's
 * two flags to the URL built from its own list id.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.util.Log;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ToDoListSettings {
    private boolean receiveNotifs;
    private boolean visible;
    private String userId;
    private String listId;
    /**
     * The single %s takes the list id in both get and save, so both address the same resource for
     * a given id; a null id is formatted as the text "null".
     */
    public static final String LIST_SETTINGS_URL = "https://android.service.example/v3/lists/%s/settings";
    /**
     * Used only as form keys in save, not when parsing in get.
     */
    public static final String JSON_TAG_RECV_NOTIFS = "receiveNotifs";
    public static final String JSON_TAG_VISIBLE = "visible";
    private static final String LOG_TAG = "ToDoListSettings";

    /**
     * userId is stored and returned, but save sends only the two flags.
     */
    public ToDoListSettings(String userId, String listId, boolean notifications, boolean visible) {
        this.userId = userId;
        this.listId = listId;
        this.receiveNotifs = notifications;
        this.visible = visible;
    }

    /**
     * Fetches the settings for listId, which is formatted into the URL. A non-success status
     * becomes a ApiException carrying the server's code and message. IO and JSON failures are
     * wrapped in a ApiException too, so callers handle only that one type.
     */
    public static ToDoListSettings get(Context context, String listId) throws ApiException {
        String url = String.format(LIST_SETTINGS_URL, listId);
        try {
            HttpClient.ApiResponse apiResp = ApiClient.get(context, url);
            if (HttpStatus.isSuccess(apiResp.code)) {
                // The listId argument is used only to build the URL; it is not assigned to the
                // returned object here.
                return ApiClient.getInstance().fromJson(apiResp.body.toString(), ToDoListSettings.class);
            } else {
                throw new ApiException(apiResp.code, apiResp.message);
            }
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
    }

    public String getListId() {
        return listId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isReceiveNotifs() {
        return receiveNotifs;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns true on success and never returns false; every failure is thrown as ApiException.
     */
    public boolean save(Context context) throws ApiException {
        String url = String.format(LIST_SETTINGS_URL, getListId());
        Map<String, String> params = new HashMap<String, String>();
        // The map holds only strings, so each flag is sent as "1" or "0", e.g. receiveNotifs true
        // and visible false give receiveNotifs=1 and visible=0.
        params.put(JSON_TAG_RECV_NOTIFS, receiveNotifs ? "1" : "0");
        params.put(JSON_TAG_VISIBLE, visible ? "1" : "0");

        Log.d(LOG_TAG, params.toString());

        HttpClient.ApiResponse apiResp;
        try {
            apiResp = ApiClient.post(context, url, params);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }

        // Only transport and parse errors are caught above; a response with a non-success code
        // gets here and is thrown with the server's code and message.
        if (HttpStatus.isSuccess(apiResp.code)) {
            return true;
        } else {
            throw new ApiException(apiResp.code, apiResp.message);
        }
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public void setReceiveNotifs(boolean receiveNotifs) {
        this.receiveNotifs = receiveNotifs;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // Values are joined with no separator after them, e.g. list "a", user "b", true, false
        // gives "listId auser Id bnotifications truevisible false".
        return "listId " + listId + "user Id " + userId + "notifications " + receiveNotifs + "visible " + visible;
    }
}
