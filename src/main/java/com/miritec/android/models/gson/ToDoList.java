package com.miritec.android.models.gson;

import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDoList {

	public static final String	BASE_URL					= "https://android.api.example/v3/lists";

	/**
	 * Constants
	 */
	private static final String	LOG_TAG						= "ToDoList";

	/**
	 * This URL is BASE_URL followed by the list id.
	 */
	public static final String	SPECIFIC_LIST_URL			= BASE_URL + "/%s";

	/**
	 * Fields
	 */
	private String				id;
	private long				created;
	private long				updated;
	private String				title;
	private String				userId;
	private int					shareWithNew;
	private List<ToDoItem>		items;
	/**
	 * Only the "circle" key is ever filled. addRelationship and excludeUser create the map and
	 * that list the first time they are needed.
	 */
	private Map<String, List<ToDoListRelationship>> relationships;
	private String				clientId;

	/**
	 * Holds the items the server reported under "changedItems". parseJSONToDoList sets this to an
	 * empty list even when there are none, while the constructors leave it null.
	 */
	private List<ToDoItem>		changedItems;
	/**
	 * Holds item ids taken from the items array or the items object keys. When those give none, it
	 * takes the changedItems keys instead.
	 */
	private String[]			curItemIds;

	/**
	 * New lists default shareWithNew to 1. parseJSONToDoList overrides it only when the reply
	 * contains that key.
	 */
	public ToDoList(String aId) {
		this.setId(aId);
		setShareWithNew(1);
	}

	/**
	 * Sets the list title, the userId, the created date, and the last updated date
	 * 
	 * @param title
	 *            - the list title
	 * @param userId
	 *            - the userId
	 * @param created
	 *            - the time the list was created
	 * @param updated
	 *            - the time the list was last updated
	 */
	public ToDoList(String title, String userId, long created, long updated) {
		setTitle(title);
		setUserId(userId);
		setCreated(created);
		setUpdated(updated);
		setShareWithNew(1);
	}

	public static ToDoList fromServerResponse(JSONObject jsonObject) throws JSONException {
		JSONObject lists = jsonObject.getJSONObject(JSON_TAG_LISTS);
		// The "lists" object is keyed by list id, and only its first entry is parsed.
		String key = lists.keys().next();
		return parseJSONToDoList(key, lists.getJSONObject(key));
	}

	public static ToDoList get(Context context, String listId) throws ApiException {

		String url = String.format(SPECIFIC_LIST_URL, listId);
		HttpClient.ApiResponse response = null;
		try {
			response = ApiClient.get(context, url);
		} catch (IOException e) {
			throw new ApiException(context, e);
		} catch (JSONException e) {
			throw new ApiException(context, e);
		}

		if (!HttpStatus.isSuccessful(response.statusCode)) {
			throw new ApiException(response.statusCode, response.message);
		}

		try {
			ToDoList list = fromServerResponse(response.body);
			return list;
		} catch (JSONException e) {
			Logger.error(LOG_TAG, "JSON parsing error when getting a ToDo list " + e.getLocalizedMessage());
			throw new ApiException(context, e);
		}
	}

	/**
	 * A negative lastUpdatedTime sends no parameters. Zero or more is sent as a "since" query
	 * parameter.
	 */
	public static ArrayList<ToDoList> getLists(Context context, long lastUpdatedTime) throws ApiException {

		Map<String, String> params = null;
		if (lastUpdatedTime >= 0) {
			params = new HashMap<String, String>();
			params.put("since", Long.toString(lastUpdatedTime));
		}

		HttpClient.ApiResponse response = null;
		ArrayList<ToDoList> toDoLists = new ArrayList<ToDoList>();

		try {
			if (params == null) {
				response = ApiClient.get(context, BASE_URL);
			} else {
				response = ApiClient.get(context, BASE_URL, params);
			}

			if (!HttpStatus.isSuccessful(response.statusCode)) {
				throw new ApiException(response.statusCode, response.message);
			}

			JSONObject lists;
			try {
				lists = response.body.getJSONObject(JSON_TAG_LISTS);
			} catch (JSONException e) {
				// a response without lists yields an empty result
				return toDoLists;
			}

			try {
				Iterator<?> keys = lists.keys();

				// Each key is a list id. One bad entry fails the whole call with ApiException
				// instead of returning a partial result.
				while (keys.hasNext()) {
					String key = (String) keys.next();
					ToDoList toDoList = ToDoList.parseJSONToDoList(key, lists.getJSONObject(key));
					toDoLists.add(toDoList);
				}
			} catch (JSONException e) {
				throw new ApiException(context, e);
			}
		} catch (IOException e) {
			throw new ApiException(context, e);
		} catch (JSONException e) {
			throw new ApiException(context, e);
		}

		return toDoLists;
	}

	private boolean isSynced() {
		return this.getId() != null;
	}

	public static ToDoList parseJSONToDoList(String id, JSONObject list) throws JSONException {
		ToDoList toDoList = new ToDoList(id);
		// title, created, updated, userId and the relationships object are required. If any is
		// missing, a JSONException is thrown and the whole parse fails.
		toDoList.setTitle(list.getString(JSON_TAG_TITLE));
		toDoList.setCreated(list.getLong(JSON_TAG_CREATED));
		toDoList.setUpdated(list.getLong(JSON_TAG_UPDATED));
		toDoList.setUserId(list.getString(JSON_TAG_USER_ID));
		if (list.has(JSON_TAG_SHARE_WITH_NEW)) {
			// The server may send shareWithNew as a boolean or as a numeric string. true becomes
			// 1, false becomes 0, and "0" parses to 0; a non-numeric string throws
			// NumberFormatException.
			if (list.get(JSON_TAG_SHARE_WITH_NEW) instanceof Boolean) {
				toDoList.setShareWithNew(list.getBoolean(JSON_TAG_SHARE_WITH_NEW) ? 1 : 0);
			} else {
				toDoList.setShareWithNew(Integer.parseInt(list.getString(JSON_TAG_SHARE_WITH_NEW)));
			}
		}

		// get throws JSONException when "items" is absent, so a list reply must carry that key.
		Object items = list.get(JSON_TAG_ITEMS);
		if (items != null && items instanceof JSONArray) {
			// items given only as an array of ids
			try {
				JSONArray itemsIds = list.getJSONArray(JSON_TAG_ITEMS);
				// An empty array leaves curItemIds null, which lets the changedItems keys fill it
				// later.
				if (itemsIds != null && itemsIds.length() > 0) {
					toDoList.curItemIds = new String[itemsIds.length()];
					for (int i = 0; i < toDoList.curItemIds.length; i++) {
						toDoList.curItemIds[i] = itemsIds.getString(i);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (items != null && items instanceof JSONObject) {

			// Full item objects are keyed by id. curItemIds collects the keys while items receives
			// the deserialized entries, both in the same order.
			toDoList.items = new ArrayList<ToDoItem>();
			try {
				JSONObject itemsObj = list.optJSONObject(JSON_TAG_ITEMS);
				if (itemsObj != null) {
					Iterator<?> keys = itemsObj.keys();
					ArrayList<String> curItemIds = new ArrayList<String>();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						ToDoItem toDoItem = ApiClient.getInstance().fromJson(itemsObj.getString(key), ToDoItem.class);
						toDoList.items.add(toDoItem);
						curItemIds.add(key);
					}
					toDoList.curItemIds = curItemIds.toArray(new String[] {});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// This is always non-null after parsing, even when there is no "changedItems" key.
		toDoList.changedItems = new ArrayList<ToDoItem>();
		try {
			JSONObject changedItemsObj = list.optJSONObject(JSON_TAG_CHANGED_ITEMS);
			if (changedItemsObj != null) {
				Iterator<?> keys = changedItemsObj.keys();
				ArrayList<String> curItemIds = new ArrayList<String>();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					ToDoItem toDoItem = ApiClient.getInstance().fromJson(changedItemsObj.getString(key), ToDoItem.class);
					toDoList.changedItems.add(toDoItem);
					curItemIds.add(key);
				}
				// Changed-item keys are used only when the items section produced no ids. For
				// example, items ["a","b"] together with changedItems {"c":…} leaves curItemIds as
				// [a, b].
				if (toDoList.curItemIds == null) {
					toDoList.curItemIds = curItemIds.toArray(new String[] {});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject relationships = list.getJSONObject(JSON_TAG_RELATIONSHIPS);
		JSONArray circle = relationships.optJSONArray(JSON_TAG_CIRCLE);
		if (circle != null) {
			for (int i = 0; i < circle.length(); i++) {
				ToDoListRelationship relationship = ApiClient.getInstance().fromJson(circle.getString(i), ToDoListRelationship.class);
				toDoList.addRelationship(relationship);
			}
		}

		return toDoList;
	}

	public void addRelationship(ToDoListRelationship relationShip) {
		if (this.relationships == null) {
			this.relationships = new HashMap<String, List<ToDoListRelationship>>();
		}
		List<ToDoListRelationship> circle = this.relationships.get("circle");
		if (circle == null) {
			circle = new ArrayList<ToDoListRelationship>();
			this.relationships.put(JSON_TAG_CIRCLE, circle);
		}
		circle.add(relationShip);
	}

	public boolean delete(Context context) throws ApiException {
		// Returns false without sending a request when the list is unsynced. Otherwise it returns
		// true on success, and any failure throws ApiException.
		if (!isSynced()) {
			Logger.error(LOG_TAG, "List not synced to server. Ignoring delete request");
			return false;
		}
		String url = String.format(SPECIFIC_LIST_URL, this.getId());
		HttpClient.ApiResponse response = null;
		try {
			response = ApiClient.delete(context, url);
		} catch (IOException e) {
			throw new ApiException(context, e);
		} catch (JSONException e) {
			throw new ApiException(context, e);
		}

		if (!HttpStatus.isSuccessful(response.statusCode)) {
			throw new ApiException(response.statusCode, response.message);
		} else {
			return true;
		}

	}

	public void excludeUser(String circleId, String userId) {
		if (this.relationships == null) {
			this.relationships = new HashMap<String, List<ToDoListRelationship>>();
		}
		List<ToDoListRelationship> relationShips = this.relationships.get("circle");
		if (relationShips == null) {
			relationShips = new ArrayList<ToDoListRelationship>();
			this.relationships.put(JSON_TAG_CIRCLE, relationShips);
		}
		ToDoListRelationship relationShip = null;
		for (ToDoListRelationship curRel : relationShips) {
			// Ids are compared without regard to case, and the first match is used. If nothing
			// matches, a new relationship for circleId is appended before the user is excluded.
			if (curRel.getId().equalsIgnoreCase(circleId)) {
				relationShip = curRel;
				break;
			}
		}

		if (relationShip == null) {
			relationShip = new ToDoListRelationship(circleId);
			relationShips.add(relationShip);
		}

		relationShip.excludeUser(userId);
	}

	public List<ToDoItem> getChangedItems() {
		return changedItems;
	}

	public String getClientId() {
		return clientId;
	}

	public long getCreated() {
		return created;
	}

	public String[] getCurItemIds() {
		return curItemIds;
	}

	public String getId() {
		return id;
	}

	public List<ToDoItem> getItems() {
		return items;
	}

	public List<ToDoListRelationship> getRelationships() {
		// Returns null before any relationship exists. Otherwise it returns the circle list
		// itself, so changing that list changes this one.
		if (this.relationships == null) {
			return null;
		}
		return this.relationships.get("circle");
	}

	public int getShareWithNew() {
		return shareWithNew;
	}

	public String getTitle() {
		return title;
	}

	public long getUpdated() {
		return updated;
	}

	public String getUserId() {
		return userId;
	}

	public ToDoList save(Context context) throws ApiException {

		String url = BASE_URL;
		boolean isPut;
		if (isSynced()) {
			url = String.format(SPECIFIC_LIST_URL, this.getId());
			isPut = true;
		} else {
			isPut = false;
		}

		final Map<String, String> params = new HashMap<String, String>();
		// id is sent when present, otherwise clientId. An unsynced list with no clientId sends
		// neither.
		if (!TextUtils.isEmpty(this.getId())) {
			params.put(JSON_TAG_ID, this.getId());
		} else if (!TextUtils.isEmpty(this.getClientId())) {
			params.put(JSON_TAG_CLIENT_ID, this.getClientId());
		}
		params.put(JSON_TAG_TITLE, this.getTitle());
		params.put(JSON_TAG_USER_ID, this.getUserId());
		params.put(JSON_TAG_CREATED, Long.toString(this.getCreated()));
		params.put(JSON_TAG_UPDATED, Long.toString(this.getUpdated()));

		// shareWithNew is sent as text: any non-zero value becomes "true" and 0 becomes "false".
		params.put(JSON_TAG_SHARE_WITH_NEW, Boolean.toString((this.getShareWithNew() != 0)));

		// Items and relationships are serialized to JSON strings only when non-empty. Otherwise
		// their keys are left out of the request.
		if (items != null && !items.isEmpty()) {
			params.put(JSON_TAG_ITEMS, ApiClient.getInstance().toJson(items));
		}

		if (relationships != null && !relationships.isEmpty()) {
			params.put(JSON_TAG_RELATIONSHIPS, ApiClient.getInstance().toJson(relationships));
		}

		HttpClient.ApiResponse response = null;
		try {
			if (isPut) {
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
		}

		try {
			// Returns a new list parsed from the reply and leaves this instance unchanged. Callers
			// must take the server-assigned id from the returned object.
			ToDoList list = ToDoList.fromServerResponse(response.body);
			return list;
		} catch (JSONException e) {
			Logger.error(LOG_TAG, "JSON parsing error when saving a ToDo list " + e.getLocalizedMessage());
			throw new ApiException(context, e);
		}
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setShareWithNew(int shareWithNew) {
		this.shareWithNew = shareWithNew;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("id : ").append(getId());
		sb.append(" Title: ").append(getTitle());
		sb.append(" created: ").append(getCreated());
		sb.append(" updated: ").append(getUpdated());
		sb.append(" userId: ").append(getUserId());
		sb.append(" shareWithNew: ").append(getShareWithNew());

		if (relationships != null) {
			sb.append("relationships: ").append(relationships);
		}
		// Item ids and changed items are appended only when set, so a list built locally prints
		// neither.
		if (curItemIds != null) {
			sb.append(" current item ids:{");
			for (String itemId : curItemIds) {
				sb.append(itemId + ", ");
			}
			sb.append("} ");
		}

		if (changedItems != null) {
			sb.append(" changed items:{");
			for (ToDoItem item : changedItems) {
				sb.append(item.toString() + ", ");
			}
			sb.append("} ");
		}

		return sb.toString();
	}

	public static final String	JSON_TAG_ID					= "id";
	public static final String	JSON_TAG_CREATED			= "created";
	public static final String	JSON_TAG_TITLE				= "title";
	public static final String	JSON_TAG_USER_ID			= "userId";
	public static final String	JSON_TAG_UPDATED			= "updated";
	public static final String	JSON_TAG_SHARE_WITH_NEW		= "shareWithNew";
	public static final String	JSON_TAG_ITEMS				= "items";
	public static final String	JSON_TAG_LISTS				= "lists";
	public static final String	JSON_TAG_RELATIONSHIPS		= "relationships";
	public static final String	JSON_TAG_CIRCLE				= "circle";
	public static final String	JSON_TAG_CLIENT_ID			= "clientId";
	public static final String	JSON_TAG_LIST				= "list";
	public static final String	JSON_TAG_LIST_ID			= "listId";
	public static final String	JSON_TAG_CHANGED_ITEMS		= "changedItems";

}
