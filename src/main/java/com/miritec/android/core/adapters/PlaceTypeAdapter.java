/*
 * Deserialises a Place by first normalising the owner key, then delegating to a private Gson that
 * knows the numeric type ids, and finally forcing the type to be non-null.
 */
package com.miritec.android.core.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.miritec.android.core.models.gson.Place;

import java.lang.reflect.Type;

/**
 * A place as the API sends it. Places of a circle come without their circle's id in some answers;
 * "ownerId" may be named "owner_id". Types are ids.
 */
public class PlaceTypeAdapter implements JsonDeserializer<Place> {
    /**
     * A separate Gson without this deserializer, so the delegation below cannot recurse back into
     * this method.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Place.Type.class, new PlaceTypeEnumAdapter()).create();

    @Override
    public Place deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        // The snake-case key is copied only when the camel-case one is missing. For example,
        // {"owner_id":"a"} gains "ownerId":"a" in the same tree, which is changed in place.
        if (!object.has("ownerId") && object.has("owner_id")) {
            object.add("ownerId", object.get("owner_id"));
        }
        Place place = gson.fromJson(object, Place.class);
        // Makes sure callers always get a non-null type.
        if (place.type == null) {
            place.type = Place.Type.OTHER;
        }
        return place;
    }
}
