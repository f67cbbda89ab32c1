/*
 * Immutable pair of circle and member ids with a Gson adapter. write emits an object with circleId
 * and memberId keys. read walks the object's keys, fills the matching locals, and builds a new
 * instance from them.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_NewMemberJoinInfo extends $AutoValue_NewMemberJoinInfo {

  AutoValue_NewMemberJoinInfo(String circleId, String memberId) {
    super(circleId, memberId);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<NewMemberJoinInfo> {

    private final TypeAdapter<String> circleIdAdapter;
    private final TypeAdapter<String> memberIdAdapter;

    public GsonTypeAdapter(Gson gson) {
      this.circleIdAdapter = gson.getAdapter(String.class);
      this.memberIdAdapter = gson.getAdapter(String.class);
    }

    @Override
    public void write(JsonWriter jsonWriter, NewMemberJoinInfo object) throws IOException {
      jsonWriter.beginObject();
      jsonWriter.name("circleId");
      circleIdAdapter.write(jsonWriter, object.circleId());
      jsonWriter.name("memberId");
      memberIdAdapter.write(jsonWriter, object.memberId());
      jsonWriter.endObject();
    }

    @Override
    public NewMemberJoinInfo read(JsonReader jsonReader) throws IOException {
      jsonReader.beginObject();
      String circleId = null;
      String memberId = null;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A JSON null is skipped before the switch, so a null property leaves its local at null,
        // just like an absent key.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "circleId": {
            circleId = circleIdAdapter.read(jsonReader);
            break;
          }
          case "memberId": {
            memberId = memberIdAdapter.read(jsonReader);
            break;
          }
          // Unknown keys are skipped so extra fields don't break parsing. For
          // {"circleId":"c1","x":5,"memberId":null} the result has circleId "c1" and memberId
          // null.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_NewMemberJoinInfo(circleId, memberId);
    }
  }
}
