package com.miritec.android.settings.features;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Client entry points. Each forwards over the content resolver to a method of DataProviderBase.
 */
public class FeaturesContract
{
    public static Uri getUri(Context context)
    {
        // The authority follows the package name. For package "a.b" it is
        // "a.b.shared.providers.provider".
        return Uri.parse("content://" + context.getPackageName() + ".shared.providers.provider/features");
    }

    public static void initialize(Context context, JSONObject jsonObj)
    {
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
        return DataProviderBase.GetMethod.callMethod(context, featureName, circleId);
    }

    public static void update(Context context, boolean forceUpdate, boolean forceFeatures,
        FeaturesUpdatedListener updateListener)
    {
        DataProviderBase.UpdateMethod.callMethod(context, forceUpdate, forceFeatures, updateListener);
    }
}
