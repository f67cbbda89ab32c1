/*
 * Gson deserializers for the network layer; the single adapter reads a JSON value as a Boolean by
 * comparing its string form.
 */
package com.miritec.inapppurchase.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Collection of GSON adapters
 */
public class JsonSerializers {

    /**
     * Parses booleans that are returned as 1/0 or as true/false
     */
    public static class BooleanSerializer implements JsonDeserializer<Boolean> {

        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // getAsString accepts JSON strings, numbers and booleans alike, so 1, "1", true and
            // "true" map to true, and anything else, such as 0 or "yes", maps to false.
            String value = json.getAsString();
            return value.equals("1") || value.equals("true");
        }
    }

}
