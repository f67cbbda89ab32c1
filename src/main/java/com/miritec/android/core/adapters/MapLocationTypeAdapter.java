/*
 * Streams a MapLocation to and from a flat JSON object by hand, mapping the wire names "name",
 * "since" and "charge" onto placeName, placeSince and charging. Writing emits every field in a
 * fixed order. Reading starts from a new MapLocation and fills only the keys that are present, so
 * absent or null keys keep whatever the no-arg constructor set. Flag fields go through a shared
 * BooleanTypeAdapter, so quoted or numeric forms such as "1" are accepted.
 */
package com.miritec.android.core.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.miritec.android.map.models.MapLocation;

import java.io.IOException;

/**
 * A member's location as the API sends it: numbers may come in quotes, "name" is the place,
 * "since" when the member got there, "charge" whether the phone charges. Unknown names are
 * skipped.
 */
public class MapLocationTypeAdapter extends TypeAdapter<MapLocation> {
    /**
     * One instance is reused for all three flag fields; it keeps no state between reads.
     */
    private final BooleanTypeAdapter booleans = new BooleanTypeAdapter();

    @Override
    public void write(JsonWriter out, MapLocation location) throws IOException {
        // A null location becomes JSON null, matching read, which returns null for that token.
        if (location == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("latitude").value(location.latitude);
        out.name("longitude").value(location.longitude);
        out.name("accuracy").value(location.accuracy);
        out.name("timestamp").value(location.timestamp);
        // The place fields go out under the API's names, not the field names, so read must use the
        // same keys.
        out.name("name").value(location.placeName);
        out.name("since").value(location.placeSince);
        out.name("address1").value(location.address1);
        out.name("address2").value(location.address2);
        out.name("shortAddress").value(location.shortAddress);
        out.name("battery").value(location.battery);
        out.name("charge").value(location.charging);
        out.name("wifiState").value(location.wifiState);
        out.name("inTransit").value(location.inTransit);
        out.endObject();
    }

    @Override
    public MapLocation read(JsonReader in) throws IOException {
        // The null token must be consumed, not only detected, or the enclosing reader would stay
        // stuck on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        MapLocation location = new MapLocation();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            // Explicit nulls are consumed and skipped, so a field sent as null keeps its default
            // rather than failing a nextDouble or nextString call.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }
            switch (name) {
                case "latitude":
                    // JsonReader.nextDouble also parses a quoted number, so "51.5" and 51.5 both
                    // work.
                    location.latitude = in.nextDouble();
                    break;
                case "longitude":
                    location.longitude = in.nextDouble();
                    break;
                case "accuracy":
                    location.accuracy = (float) in.nextDouble();
                    break;
                case "timestamp":
                    // Read as a double and cast, so a fractional value such as 1.5E9 is truncated
                    // toward zero to 1500000000.
                    location.timestamp = (long) in.nextDouble();
                    break;
                case "name":
                    location.placeName = in.nextString();
                    break;
                case "since":
                    location.placeSince = (long) in.nextDouble();
                    break;
                case "address1":
                    location.address1 = in.nextString();
                    break;
                case "address2":
                    location.address2 = in.nextString();
                    break;
                case "shortAddress":
                    location.shortAddress = in.nextString();
                    break;
                case "battery":
                    location.battery = (float) in.nextDouble();
                    break;
                case "charge":
                    // These three go through BooleanTypeAdapter, so 0/1, "yes" and "true" all map
                    // to a flag, and anything unreadable becomes false.
                    location.charging = booleans.read(in);
                    break;
                case "wifiState":
                    location.wifiState = booleans.read(in);
                    break;
                case "inTransit":
                    location.inTransit = booleans.read(in);
                    break;
                default:
                    // Unknown keys are skipped whole, including nested objects, so new API fields
                    // do not break parsing.
                    in.skipValue();
            }
        }
        in.endObject();
        return location;
    }
}
