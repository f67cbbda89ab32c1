/*
 * Opens the app-private SharedPreferences file "com.miritec.android.FeaturesFlags" (mode 0) from
 * the given context and passes it to the parent features data provider as its backing store.
 */
package com.miritec.android.settings.features.internal;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidSharedPreferencesProvider extends FeaturesSharedPreferencesDataProvider {
    public AndroidSharedPreferencesProvider(Context context) {
        super(context.getSharedPreferences("com.miritec.android.FeaturesFlags", 0));
        Intrinsics.checkParameterIsNotNull(context, "context");
    }
}
