/*
 * Maps Place.Type to its integer id and back, falling back to OTHER for null, unknown or
 * non-numeric values.
 */
package com.miritec.android.core.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.miritec.android.core.models.gson.Place;

import java.io.IOException;

/**
 * A place's type as its id (a number, possibly in quotes).
 */
public class PlaceTypeEnumAdapter extends TypeAdapter<Place.Type> {

    @Override
    public void write(JsonWriter out, Place.Type type) throws IOException {
        // A null type is written as OTHER's id rather than as JSON null.
        out.value(type == null ? Place.Type.OTHER.id : type.id);
    }

    @Override
    public Place.Type read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return Place.Type.OTHER;
        }
        try {
            // nextInt also accepts a quoted integer such as "3", and an id with no enum match
            // becomes OTHER through fromId.
            return Place.Type.fromId(in.nextInt());
        } catch (NumberFormatException e) {
            // skipValue discards the rejected value so the next read starts after it.
            in.skipValue();
            return Place.Type.OTHER;
        }
    }
}
