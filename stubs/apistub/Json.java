// Stand-in for the app's backend (cannot be had): small helpers to build and read the JSON it
// answers with (Gson's tree, no app classes).
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class Json {
    private Json() {
    }

    /** An object from name, value pairs; null values are left out, so the app keeps its defaults. */
    static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                o.add((String) namesAndValues[i], of(namesAndValues[i + 1]));
            }
        }
        return o;
    }

    static JsonElement of(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Iterable) {
            return arr((Iterable<?>) value);
        }
        return new JsonPrimitive(value.toString());
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            a.add(of(item));
        }
        return a;
    }

    /** A primitive member as text; null when absent or not a primitive. */
    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static double num(JsonObject o, String name, double otherwise) {
        String text = str(o, name);
        try {
            return text == null ? otherwise : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static JsonElement parse(String text) {
        try {
            return text == null || text.isBlank() ? null : JsonParser.parseString(text);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** A header holding a JSON object as is or in base64; an empty object when it holds none. */
    static JsonObject decodeObject(String text) {
        JsonElement e = text != null && text.trim().startsWith("{") ? parse(text) : null;
        if (e == null && text != null) {
            for (Base64.Decoder decoder : new Base64.Decoder[]{Base64.getMimeDecoder(), Base64.getUrlDecoder()}) {
                try {
                    e = parse(new String(decoder.decode(text.trim()), StandardCharsets.UTF_8));
                    break;
                } catch (IllegalArgumentException ignored) {
                    // try the next alphabet
                }
            }
        }
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
