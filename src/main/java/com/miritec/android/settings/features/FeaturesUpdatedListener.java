/*
 * Callback run when a feature update task completes, serializable to travel in a Bundle.
 */
package com.miritec.android.settings.features;

import android.content.Context;

import java.io.Serializable;

public interface FeaturesUpdatedListener extends Serializable
{
    void featuresUpdated(Context context);
}
