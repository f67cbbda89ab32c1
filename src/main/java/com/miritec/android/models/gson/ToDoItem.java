/*
 * Represents one to-do entry and syncs it with the list service through ApiClient. An item counts
 * as synced once it has an id. save then PUTs to the item URL, while an unsynced item is POSTed to
 * its list's items URL, and delete does nothing for an unsynced item. Both calls report transport
 * errors, JSON errors and unsuccessful statuses as ApiException. save returns a new item parsed
 * from the server reply and does not update this one.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ToDoItem {

	/**
	 * Constants
	 */
	private static final String	LOG_TAG						= "ToDoItem";

	/**
	 * Urls
	 */
	private static final String	SPECIFIC_LIST_ITEMS_URL		= "https://android.api.example/v3/lists/%s/listItems";
	/**
	 * This URL takes the item id, while SPECIFIC_LIST_ITEMS_URL above takes the list id.
	 */
	private static final String	SPECIFIC_ITEM_URL			= "https://android.api.example/v3/lists/listItems/%s";

	/**
	 * Fields
	 */
	private String				id;
	private String				clientId;
	private String				title;
	private long				created;
	private long				updated;
	private boolean				completed;
	private String				completedBy;
	private long				completedTime;

	/**
	 * Sets the title, created, and last updated date
	 */
	public ToDoItem(String title, long created, long updated) {
		setTitle(title);
		setCreated(created);
		setUpdated(updated);
	}

	public ToDoItem(String aId) {
		this.setId(aId);
	}

	/**
	 * Parse a JSONObject that was returned from a POST call into a ToDoItem. (The POST call creates a new item and
	 * returns a not-so-useful structure.)
	 * 
	 * @throws JSONException
	 */
	public static ToDoItem fromPostResponse(JSONObject postJSON) throws JSONException {

		// The reply wraps the item in an "items" object keyed by id. Only the first key is read,
		// so any further entries are ignored.
		JSONObject items = postJSON.getJSONObject(JSON_TAG_ITEMS);
		String key = items.keys().next();
		return ApiClient.getInstance().fromJson(items.get(key).toString(), ToDoItem.class);
	}

	private boolean isSynced() {
		// A null id means the server has never stored this item. An empty string still counts as
		// synced here.
		return this.getId() != null;
	}

	public boolean delete(Context context) throws ApiException {
		// An unsynced item returns false instead of throwing, so callers must check the return
		// value.
		if (!isSynced()) {
			Log.e(LOG_TAG, "List not synced to server. Ignoring delete request");
			return false;
		}
		String url = String.format(SPECIFIC_ITEM_URL, this.getId());

		HttpClient.ApiResponse response = null;
		try {
			response = ApiClient.delete(context, url);
		} catch (IOException e) {
			throw new ApiException(context, e);
		} catch (JSONException e) {
			throw new ApiException(context, e);
		}

		// Transport errors, JSON errors and any unsuccessful status all surface as
		// ApiException. True means the server accepted the delete.
		if (!HttpStatus.isSuccessful(response.statusCode)) {
			throw new ApiException(response.statusCode, response.message);
		} else {
			return true;
		}

	}

	public String getClientId() {
		return clientId;
	}

	public String getCompletedBy() {
		return completedBy;
	}

	public long getCompletedTime() {
		return completedTime;
	}

	public long getCreated() {
		return created;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public long getUpdated() {
		return updated;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Posts the current ToDo item to the server. If the item is not synced yet, a POST call to the given list occurs.
	 * Otherwise, a PUT call occurs.
	 * 
	 * @throws ApiException
	 */
	public ToDoItem save(Context context, String listId) throws ApiException {

		String url;

		// A synced item is addressed by its own id, so listId is ignored. A new item needs a
		// non-empty listId.
		if (isSynced()) {
			url = String.format(SPECIFIC_ITEM_URL, this.getId());
		} else {
			if (TextUtils.isEmpty(listId)) {
				throw new ApiException("Cant save without listId or itemId");
			}
			url = String.format(SPECIFIC_LIST_ITEMS_URL, listId);
		}

		final Map<String, String> params = new HashMap<String, String>();
		// id takes priority over clientId. clientId is sent only when id is null or empty, and
		// neither is sent if both are empty.
		if (!TextUtils.isEmpty(this.getId())) {
			params.put(JSON_TAG_ID, this.getId());
		} else if (!TextUtils.isEmpty(this.getClientId())) {
			params.put(JSON_TAG_CLIENT_ID, this.getClientId());
		}
		params.put(JSON_TAG_TITLE, this.getTitle());
		params.put(JSON_TAG_CREATED, Long.toString(this.getCreated()));
		params.put(JSON_TAG_UPDATED, Long.toString(this.getUpdated()));

		// An uncompleted item always sends completedBy as null and completedTime as "0", so saving
		// clears any stored completion data. For example, an item completed by "u1" at 1000 sends
		// "1", "u1" and "1000".
		if (this.isCompleted()) {
			params.put(JSON_TAG_COMPLETED, "1");
			params.put(JSON_TAG_COMPLETED_BY, this.getCompletedBy());
			params.put(JSON_TAG_COMPLETED_TIME, Long.toString(this.getCompletedTime()));
		} else {
			params.put(JSON_TAG_COMPLETED, "0");
			params.put(JSON_TAG_COMPLETED_BY, null);
			params.put(JSON_TAG_COMPLETED_TIME, Long.toString(0));
		}
		Log.d(LOG_TAG, params.toString());

		HttpClient.ApiResponse response = null;
		try {
			// This repeats the URL check above, so a POST always goes to the list URL and a PUT
			// always goes to the item URL.
			if (isSynced()) {
				response = ApiClient.update(context, url, params);
			} else {
				response = ApiClient.create(context, url, params);
			}
		} catch (IOException e) {
			throw new ApiException(context, e);
		} catch (JSONException e) {
			throw new ApiException(context, e);
		}

		if (!HttpStatus.isSuccessful(response.statusCode)) {
			throw new ApiException(response.statusCode, response.message);
		} else {
			try {
				// The reply is parsed as a POST reply even after a PUT. The returned object is
				// new, and this instance keeps its old state, including a null id after a create.
				ToDoItem item = ToDoItem.fromPostResponse(response.body);
				Log.d(LOG_TAG, item.toString());
				return item;
			} catch (JSONException e) {
				Log.e(LOG_TAG, "JSON parsing error when saving a ToDo list");
				throw new ApiException(context, e);
			}
		}
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * Sets all three completion fields together. save sends completedBy and completedTime only
	 * when completed is true.
	 */
	public void setCompleted(boolean completed, String userId, long completedTime) {
		setCompleted(completed);
		setCompletedBy(userId);
		setCompletedTime(completedTime);
		Log.d(LOG_TAG, "marking item completed " + completed + " by " + userId);
	}

	public void setCompletedBy(String completedBy) {
		this.completedBy = completedBy;
	}

	public void setCompletedTime(long completedTime) {
		this.completedTime = completedTime;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/**
	 * Log friendly string representation
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("id: ").append(this.getId());
		sb.append(" text: ").append(this.getTitle());
		sb.append(" cr: ").append(this.getCreated());
		sb.append(" upd: ").append(this.getUpdated());
		sb.append(" done: ").append(this.isCompleted());
		if (isCompleted()) {
			sb.append(" by ").append(this.getCompletedBy());
		}
		return sb.toString();
	}

	/**
	 * These keys are used both for the save parameters and for reading server replies.
	 */
	public static final String	JSON_TAG_ID				= "id";
	public static final String	JSON_TAG_CREATED		= "created";
	public static final String	JSON_TAG_UPDATED		= "updated";
	public static final String	JSON_TAG_CLIENT_ID		= "clientId";
	public static final String	JSON_TAG_COMPLETED_BY	= "completedBy";
	public static final String	JSON_TAG_COMPLETED_TIME	= "completedTime";
	public static final String	JSON_TAG_COMPLETED		= "completed";
	public static final String	JSON_TAG_TITLE			= "title";
	public static final String	JSON_TAG_ITEMS			= "items";
	public static final String	JSON_TAG_ITEM			= "item";

}
