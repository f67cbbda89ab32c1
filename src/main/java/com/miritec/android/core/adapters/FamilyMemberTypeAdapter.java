/*
 * Bridges Gson's tree API to FamilyMember's own text-based JSON methods by turning each element
 * into text and back, so FamilyMember's own rules apply rather than Gson's field mapping.
 */
package com.miritec.android.core.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.miritec.android.core.models.gson.FamilyMember;

import java.lang.reflect.Type;

/**
 * Members are read and written by FamilyMember's own JSON rules (defaults for missing parts, the
 * phone number from the voice channel).
 */
public class FamilyMemberTypeAdapter implements JsonDeserializer<FamilyMember>, JsonSerializer<FamilyMember> {

    @Override
    public FamilyMember deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // A JSON null yields a null member; any other element is turned back into text so that
        // FamilyMember.fromJson parses it without the surrounding Gson.
        return json.isJsonNull() ? null : FamilyMember.fromJson(json.toString());
    }

    @Override
    public JsonElement serialize(FamilyMember member, Type type, JsonSerializationContext context) {
        // The member's own JSON text is parsed into a tree so Gson can embed it; a null member
        // would throw here on toJson.
        return JsonParser.parseString(member.toJson());
    }
}
