/*
 * A base for feature-flag stores that holds the SharedPreferences the subclass passes in, so the
 * subclass can read and write them directly.
 */
package com.miritec.android.settings.features.internal;

import android.content.SharedPreferences;

/**
 * Keeps the feature flags' data in a SharedPreferences file that a subclass names.
 */
public abstract class FeaturesSharedPreferencesDataProvider {
    protected final SharedPreferences sharedPreferences;

    protected FeaturesSharedPreferencesDataProvider(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }
}
