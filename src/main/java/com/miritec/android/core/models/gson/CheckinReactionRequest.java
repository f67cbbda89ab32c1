/*
 * Check-in reaction request body. Gson serializes its final fields under the keys in the
 * annotations, and circleId is sent as account_id.
 */
package com.miritec.android.core.models.gson;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CheckinReactionRequest {
	@SerializedName("user_id")
	public final String userId;
	@SerializedName("account_id")
	public final String circleId;
	@SerializedName("type")
	public final String type;
	@SerializedName("name")
	public final String name;
	@SerializedName("source")
	public final String source;
	@SerializedName("source_id")
	public final String sourceId;
	@SerializedName("receiverIds")
	public final ArrayList<String> receiverIds;

	/**
	 * Constructs an object of this class.
	 */
	public CheckinReactionRequest(String userId, String circleId, String type, String name, String source, String sourceId, ArrayList<String> receiverIds) {
		// TextUtils.isEmpty is true for both null and "", so an empty userId, circleId or name
		// throws IllegalArgumentException. type, source, sourceId and receiverIds are not checked
		// and may be null, and the list is stored as passed.
		if(TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId cannot be null");
		}

		if(TextUtils.isEmpty(circleId)) {
			throw new IllegalArgumentException("circleId cannot be null");
		}

		if(TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("name cannot be null");
		}

		this.userId = userId;
		this.circleId = circleId;
		this.type = type;
		this.name = name;
		this.source = source;
		this.sourceId = sourceId;
		this.receiverIds = receiverIds;
	}
}
