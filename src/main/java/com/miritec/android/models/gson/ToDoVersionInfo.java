/*
 * Fetches the list-version summary from the versions endpoint and holds it as one version string
 * plus an id and updated value per list. get sends the request through ApiClient, rejects any
 * non-OK status, and passes the JSON body to ApiClient's Gson, which fills the fields by name. The
 * setters and getters only hold those values.
 */
package com.miritec.android.models.gson;

import android.content.Context;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class ToDoVersionInfo {

    private static final String LOG_TAG = "ToDoVersionInfo";
    private static final String BASE_URL = "https://api.service.example/v3/lists/versions";

    /**
     * One entry per list, assigned by parsing or by setLists; it stays null if neither sets it.
     */
    private List<ToDoListVersionInfo> lists;
    private String version;

    public class ToDoListVersionInfo {

        private String id;
        private long updated;

        public String getId() {
            return id;
        }

        public long getUpdated() {
            return updated;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setUpdated(long updated) {
            this.updated = updated;
        }

    }

    /**
     * A non-OK status becomes ApiException with the status and server message, and both
     * IOException and JSONException are wrapped with the context into ApiException, so callers
     * catch one checked type.
     */
    public static ToDoVersionInfo get(Context context) throws ApiException {

        try {

            HttpClient.ApiResponse response = ApiClient.get(context, BASE_URL);
            if (!HttpStatus.isOk(response.status)) throw new ApiException(response.status, response.message);

            return ApiClient.getGson().fromJson(response.json.toString(), ToDoVersionInfo.class);

        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }

    }

    public List<ToDoListVersionInfo> getLists() {
        return lists;
    }

    public String getVersion() {
        return version;
    }

    public void setLists(List<ToDoListVersionInfo> lists) {
        this.lists = lists;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
