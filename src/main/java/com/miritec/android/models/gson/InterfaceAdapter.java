/*
 * Gson adapter that stores a value's runtime class name next to its data. A field declared as an
 * interface or base type then reads back as the class that was written.
 */
package com.miritec.android.models.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a value of an interface type with its class name, {"type": ..., "data": ...}, so that it
 * reads back as the same class.
 */
public class InterfaceAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {

    @Override
    public JsonElement serialize(Object value, Type type, JsonSerializationContext context) {
        JsonObject wrapper = new JsonObject();
        // The full class name, e.g. com.example.Foo, so renaming or moving a class makes JSON
        // written earlier unreadable.
        wrapper.addProperty("type", value.getClass().getName());
        wrapper.add("data", context.serialize(value));
        return wrapper;
    }

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject wrapper = json.getAsJsonObject();
        try {
            // The declared type is ignored; the stored name alone picks the class. Both keys must
            // be present, and an unknown class name ends as a JsonParseException.
            return context.deserialize(wrapper.get("data"), Class.forName(wrapper.get("type").getAsString()));
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }
}
