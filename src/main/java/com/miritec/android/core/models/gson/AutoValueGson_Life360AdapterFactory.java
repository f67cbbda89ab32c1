/*
 * Gson adapter factory for three model classes. Gson calls create for each type it needs and uses
 * the first non-null adapter it gets.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.miritec.android.appboy.model.UserAttributes;
import com.miritec.android.appsflyer.model.AttributionData;

public final class AutoValueGson_Life360AdapterFactory extends Life360AdapterFactory {

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // isAssignableFrom also matches subclasses, so generated implementation types get the same
    // adapter. Returning null for any other type lets Gson fall through to its other factories.
    Class<? super T> rawType = type.getRawType();
    if (UserAttributes.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) UserAttributes.typeAdapter(gson);
    }
    if (AttributionData.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) AttributionData.typeAdapter(gson);
    }
    if (NewMemberJoinInfo.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) NewMemberJoinInfo.typeAdapter(gson);
    }
    return null;
  }
}
