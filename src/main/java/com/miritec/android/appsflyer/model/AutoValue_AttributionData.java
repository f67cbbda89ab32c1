/*
 * Supplies the concrete AttributionData subclass and a Gson adapter that converts it to and from a
 * JSON object. The constructor passes its three values in order to $AutoValue_AttributionData.
 * write emits the two strings only when they are non-null, and emits the sent flag every time.
 * read collects known keys into defaulted locals, skips nulls and unknown keys, and then builds a
 * new instance.
 */
package com.miritec.android.appsflyer.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_AttributionData extends $AutoValue_AttributionData {
  AutoValue_AttributionData(String mediaSource, String campaign, boolean isSentToPlatform) {
    super(mediaSource, campaign, isSentToPlatform);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<AttributionData> {
    private final TypeAdapter<String> mediaSourceAdapter;
    private final TypeAdapter<String> campaignAdapter;
    private final TypeAdapter<Boolean> isSentToPlatformAdapter;
    /**
     * Delegate adapters are fetched once from the Gson instance and reused for every read and
     * write.
     */
    public GsonTypeAdapter(Gson gson) {
      this.mediaSourceAdapter = gson.getAdapter(String.class);
      this.campaignAdapter = gson.getAdapter(String.class);
      this.isSentToPlatformAdapter = gson.getAdapter(Boolean.class);
    }

    @Override
    public void write(JsonWriter jsonWriter, AttributionData object) throws IOException {
      jsonWriter.beginObject();
      // Null strings are omitted; reading the output leaves them null, so the round trip keeps
      // them unchanged.
      if (object.mediaSource() != null) {
        jsonWriter.name("mediaSource");
        mediaSourceAdapter.write(jsonWriter, object.mediaSource());
      }
      if (object.campaign() != null) {
        jsonWriter.name("campaign");
        campaignAdapter.write(jsonWriter, object.campaign());
      }
      // The boolean is always present, so stored JSON always records the sent state explicitly.
      jsonWriter.name("isSentToPlatform");
      isSentToPlatformAdapter.write(jsonWriter, object.isSentToPlatform());
      jsonWriter.endObject();
    }

    @Override
    public AttributionData read(JsonReader jsonReader) throws IOException {
      jsonReader.beginObject();
      String mediaSource = null;
      String campaign = null;
      // Default for a missing key. For example, {"campaign":"c"} reads as a null media source,
      // campaign "c" and sent false.
      boolean isSentToPlatform = false;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A JSON null is skipped so the field keeps its default. Otherwise the Boolean adapter
        // would return null, and unboxing it into the boolean would throw.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "mediaSource": {
            mediaSource = mediaSourceAdapter.read(jsonReader);
            break;
          }
          case "campaign": {
            campaign = campaignAdapter.read(jsonReader);
            break;
          }
          case "isSentToPlatform": {
            isSentToPlatform = isSentToPlatformAdapter.read(jsonReader);
            break;
          }
          // Unknown keys are consumed without failing, so stored JSON with extra fields still
          // parses.
          default: {
            jsonReader.skipValue();
            break;
          }
        }
      }
      jsonReader.endObject();
      // Arguments are positional and must follow the constructor's order.
      return new AutoValue_AttributionData(mediaSource, campaign, isSentToPlatform);
    }
  }
}
