/*
 * Reaches the feature-flag provider through the static FeaturesContract calls, which go through
 * its call() method. The tests check per-circle values, the "user" fallback, a flag that is set
 * nowhere, clearing, and debug experiment overrides. The first test uses whatever provider the
 * test app registers. The second marks the application debuggable first and then registers
 * DataProvider under its authority itself, so the provider starts up seeing a debuggable build.
 */
package com.miritec.android.shared.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feature-flag provider (the built copy of the newer settings.features.DataProviderBase), through its call()s. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flagsProviderAnswersTheFlagsItWasGivenUntilCleared() throws Exception {
        // Each flag maps circle ids to values, and "user" gives the value for circles that have no
        // entry of their own.
        FeaturesContract.initialize(context, new JSONObject("{\"koko\": {\"c1\": 1, \"user\": 0}, \"confetti\": {\"c1\": 2}}"));

        assertTrue(FeaturesContract.isInitialized(context));
        assertEquals(1, FeaturesContract.get(context, "koko", "c1"));
        assertEquals(2, FeaturesContract.get(context, "confetti", "c1"));
        // Another circle has the default ("user"); a flag no entry names, none.
        assertEquals(-3, FeaturesContract.get(context, "confetti", "c2"));
        assertEquals(0, FeaturesContract.get(context, "koko", "c2"));
        assertEquals(0, FeaturesContract.get(context, "unknown", "c1"));

        FeaturesContract.clearMethod(context);

        assertFalse(FeaturesContract.isInitialized(context));
        // After clearing, a read returns -1 rather than 0, so "not loaded" is not the same as
        // "off".
        assertEquals(-1, FeaturesContract.get(context, "koko", "c1"));
    }

    @Test
    public void onADebuggableBuildDebugExperimentValuesWinWhileDebugExperimentsAreOn() throws Exception {
        // The provider as a debuggable build starts it.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The provider is registered only after the debuggable flag is set, so its startup sees
        // that flag.
        Robolectric.setupContentProvider(DataProvider.class, DataProvider.AUTHORITY);
        FeaturesContract.initialize(context, new JSONObject("{\"koko\": {\"c1\": 0}}"));
        FeaturesContract.setDebugExperimentValue(context, "koko", 1);

        // The stored debug value has no effect until debug experiments are switched on.
        assertEquals(0, FeaturesContract.get(context, "koko", "c1"));
        FeaturesContract.toggleDebugExperiments(context, true);
        assertTrue(FeaturesContract.areDebugExperimentsEnabled(context));
        assertEquals(1, FeaturesContract.get(context, "koko", "c1"));
        FeaturesContract.toggleDebugExperiments(context, false);
        // When debug experiments are switched off, the server value 0 is answered again.
        assertEquals(0, FeaturesContract.get(context, "koko", "c1"));
    }
}
