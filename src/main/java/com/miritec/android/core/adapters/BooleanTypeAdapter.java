/*
 * Gson adapter that turns JSON booleans, numbers, and numeric or word strings into a Boolean, and
 * always writes a plain true or false.
 */
package com.miritec.android.core.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Booleans as the API sends them: true/false, 1/0, or the same in quotes ("1", "true", "yes").
 * A null reads as false.
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        // A null Boolean is written as false, so the field never comes back from JSON as null.
        out.value(value != null && value);
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any non-zero number counts as true, so 0.5 and -1 both read as true.
                return in.nextDouble() != 0;
            case STRING:
                String text = in.nextString().trim();
                // The word match ignores case and surrounding spaces, and numeric text such as " 2
                // " is true; "no", "0" and any other text fall to false.
                return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || isNonZero(text);
            default:
                // Null, objects and arrays are consumed whole so the reader stays positioned at
                // the next value.
                in.skipValue();
                return false;
        }
    }

    private static boolean isNonZero(String text) {
        try {
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
