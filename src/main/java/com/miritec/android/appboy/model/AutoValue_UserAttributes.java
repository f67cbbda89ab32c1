/*
 * Converts UserAttributes values to and from JSON objects, and supplies the concrete subclass
 * those conversions build. The constructor passes its eight values in order to
 * $AutoValue_UserAttributes. GsonTypeAdapter fetches one delegate adapter per property from the
 * Gson instance when it is built. write emits the fields under fixed names in a fixed order. read
 * gathers named fields into local defaults and creates a new instance once the object ends.
 */
package com.miritec.android.appboy.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Argument order here must match the super constructor's order, because every value is passed by
 * position.
 */
final class AutoValue_UserAttributes extends $AutoValue_UserAttributes {
  AutoValue_UserAttributes(int updateCount, long lastUpdated, boolean isAdmin, String firstName, String email, int circleCount, int memberCount, int placeCount) {
    super(updateCount, lastUpdated, isAdmin, firstName, email, circleCount, memberCount, placeCount);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<UserAttributes> {
    private final TypeAdapter<Integer> updateCountAdapter;
    private final TypeAdapter<Long> lastUpdatedAdapter;
    private final TypeAdapter<Boolean> isAdminAdapter;
    private final TypeAdapter<String> firstNameAdapter;
    private final TypeAdapter<String> emailAdapter;
    private final TypeAdapter<Integer> circleCountAdapter;
    private final TypeAdapter<Integer> memberCountAdapter;
    private final TypeAdapter<Integer> placeCountAdapter;
    /**
     * Delegates are looked up once here and reused on every call. The int, long and boolean
     * properties use boxed adapters, so their values are autoboxed on write and unboxed on read.
     */
    public GsonTypeAdapter(Gson gson) {
      this.updateCountAdapter = gson.getAdapter(Integer.class);
      this.lastUpdatedAdapter = gson.getAdapter(Long.class);
      this.isAdminAdapter = gson.getAdapter(Boolean.class);
      this.firstNameAdapter = gson.getAdapter(String.class);
      this.emailAdapter = gson.getAdapter(String.class);
      this.circleCountAdapter = gson.getAdapter(Integer.class);
      this.memberCountAdapter = gson.getAdapter(Integer.class);
      this.placeCountAdapter = gson.getAdapter(Integer.class);
    }

    @Override
    public void write(JsonWriter jsonWriter, UserAttributes object) throws IOException {
      jsonWriter.beginObject();
      jsonWriter.name("updateCount");
      // Primitive properties cannot be null, so these keys are written for every object, even when
      // the value is 0 or false.
      updateCountAdapter.write(jsonWriter, object.updateCount());
      jsonWriter.name("lastUpdated");
      lastUpdatedAdapter.write(jsonWriter, object.lastUpdated());
      jsonWriter.name("isAdmin");
      isAdminAdapter.write(jsonWriter, object.isAdmin());
      // Null strings are left out rather than written as JSON null. Reading that output leaves the
      // field at its null default, so a round trip keeps the null.
      if (object.firstName() != null) {
        jsonWriter.name("firstName");
        firstNameAdapter.write(jsonWriter, object.firstName());
      }
      if (object.email() != null) {
        jsonWriter.name("email");
        emailAdapter.write(jsonWriter, object.email());
      }
      jsonWriter.name("circleCount");
      circleCountAdapter.write(jsonWriter, object.circleCount());
      jsonWriter.name("memberCount");
      memberCountAdapter.write(jsonWriter, object.memberCount());
      jsonWriter.name("placeCount");
      placeCountAdapter.write(jsonWriter, object.placeCount());
      jsonWriter.endObject();
    }

    @Override
    public UserAttributes read(JsonReader jsonReader) throws IOException {
      jsonReader.beginObject();
      // These defaults cover keys missing from the input. For example, {"isAdmin":true} produces
      // updateCount 0, lastUpdated 0, null firstName and email, and zero counts.
      int updateCount = 0;
      long lastUpdated = 0L;
      boolean isAdmin = false;
      String firstName = null;
      String email = null;
      int circleCount = 0;
      int memberCount = 0;
      int placeCount = 0;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // JSON nulls are skipped before the switch, so the field keeps its default. Without this,
        // a boxed adapter would return null for "updateCount": null, and unboxing it into the int
        // would throw NullPointerException.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "updateCount": {
            updateCount = updateCountAdapter.read(jsonReader);
            break;
          }
          case "lastUpdated": {
            lastUpdated = lastUpdatedAdapter.read(jsonReader);
            break;
          }
          case "isAdmin": {
            isAdmin = isAdminAdapter.read(jsonReader);
            break;
          }
          case "firstName": {
            firstName = firstNameAdapter.read(jsonReader);
            break;
          }
          case "email": {
            email = emailAdapter.read(jsonReader);
            break;
          }
          case "circleCount": {
            circleCount = circleCountAdapter.read(jsonReader);
            break;
          }
          case "memberCount": {
            memberCount = memberCountAdapter.read(jsonReader);
            break;
          }
          case "placeCount": {
            placeCount = placeCountAdapter.read(jsonReader);
            break;
          }
          // Unknown keys are consumed and ignored, so extra fields in the input do not stop
          // parsing.
          default: {
            jsonReader.skipValue();
            break;
          }
        }
      }
      jsonReader.endObject();
      // Arguments are positional and must follow the constructor's order, not the order the keys
      // appeared in the JSON.
      return new AutoValue_UserAttributes(updateCount, lastUpdated, isAdmin, firstName, email, circleCount, memberCount, placeCount);
    }
  }
}
