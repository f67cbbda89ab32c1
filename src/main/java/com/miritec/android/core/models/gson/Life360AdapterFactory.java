/*
 * Returns a new Gson TypeAdapterFactory on each call, for registration with a Gson builder.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.TypeAdapterFactory;

public abstract class Life360AdapterFactory implements TypeAdapterFactory {
    public static TypeAdapterFactory create() {
        return new AutoValueGson_Life360AdapterFactory();
    }
}
