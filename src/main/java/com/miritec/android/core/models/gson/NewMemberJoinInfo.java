/*
 * Holds the circle and member ids for a new member's join and converts them to JSON and back.
 * create builds the concrete AutoValue_NewMemberJoinInfo. toJson and fromJsonString each build a
 * Gson with the shared adapter factory registered. typeAdapter exposes that class's
 * GsonTypeAdapter, and fromJsonString passes JsonSyntaxException on to the caller for malformed
 * input.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

import java.io.Serializable;

public abstract class NewMemberJoinInfo implements Serializable {

    public abstract String circleId();

    public abstract String memberId();

    public String toJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(Life360AdapterFactory.create())
                .create();
        return gson.toJson(this);
    }

    public static NewMemberJoinInfo fromJsonString(String json) throws JsonSyntaxException {
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(Life360AdapterFactory.create())
                .create();
        return gson.fromJson(json, NewMemberJoinInfo.class);
    }

    public static NewMemberJoinInfo create(String circleId, String memberId) {
        return new AutoValue_NewMemberJoinInfo(circleId, memberId);
    }

    public static TypeAdapter<NewMemberJoinInfo> typeAdapter(Gson gson) {
        return new AutoValue_NewMemberJoinInfo.GsonTypeAdapter(gson);
    }
}
