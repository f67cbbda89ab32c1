/*
 * Static client facade for feature flags: each method passes the caller's Context and arguments
 * unchanged to a matching nested method object in DataProviderBase and returns its result. The
 * class keeps no state of its own. Only getUri does local work, building the features content URI
 * from the app's package name.
 */
package com.miritec.android.shared.providers;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Client entry points. Each forwards over the content resolver to a method of DataProviderBase.
 */
public class FeaturesContract
{
    /**
     * The URI comes from string building alone, so one is returned even if no provider is
     * registered under that authority.
     */
    public static Uri getUri(Context context)
    {
        // The authority follows the package name. For package "a.b" it is
        // "a.b.shared.providers.provider".
        return Uri.parse("content://" + context.getPackageName() + ".shared.providers.provider/features");
    }

    public static void initialize(Context context, JSONObject jsonObj)
    {
        // The JSON object is handed over as is; this class does not check its contents.
        DataProviderBase.InitializeMethod.callMethod(context, jsonObj);
    }

    public static boolean isInitialized(Context context)
    {
        return DataProviderBase.IsInitializedMethod.callMethod(context);
    }

    public static void clearMethod(Context context)
    {
        DataProviderBase.ClearMethod.callMethod(context);
    }

    /**
     * Returns -1 if the provider is unreachable or flags are not loaded.
     */
    public static int get(Context context, String featureName, String circleId)
    {
        // The result is returned without testing for the -1 value, so callers must check for it
        // before using it as a flag.
        return DataProviderBase.GetMethod.callMethod(context, featureName, circleId);
    }

    public static void update(Context context, boolean forceUpdate, FeaturesUpdatedListener updateListener)
    {
        // Both the force flag and the listener are passed through, and UpdateMethod decides when
        // the listener is told.
        DataProviderBase.UpdateMethod.callMethod(context, forceUpdate, updateListener);
    }

    /**
     * The debug experiment calls below all follow the same one-line forwarding pattern.
     */
    public static void toggleDebugExperiments(Context context, boolean enabled)
    {
        DataProviderBase.ToggleDebugMethod.callMethod(context, enabled);
    }

    public static boolean areDebugExperimentsEnabled(Context context)
    {
        return DataProviderBase.GetDebugExperimentsEnabledMethod.callMethod(context);
    }

    public static void setDebugExperimentValue(Context context, String experimentName, int value)
    {
        DataProviderBase.SetDebugExperimentMethod.callMethod(context, experimentName, value);
    }

    public static int getCurrentDebugExperimentValue(Context context, String experimentName)
    {
        return DataProviderBase.GetCurrentDebugExperimentValueMethod.callMethod(context, experimentName);
    }

    public static Integer[] getSupportedDebugExperimentValues(Context context, String experimentName)
    {
        return DataProviderBase.GetSupportedDebugExperimentValuesMethod.callMethod(context, experimentName);
    }

    public static String[] getDebugExperimentsList(Context context)
    {
        return DataProviderBase.GetDebugExperimentsListMethod.callMethod(context);
    }

    /**
     * Told when an update of the flags has finished.
     */
    public interface FeaturesUpdatedListener extends com.miritec.android.settings.features.FeaturesUpdatedListener
    {
    }
}
