/*
 * AppsFlyer callback that turns install conversion data into an AttributionData, marked as not yet
 * sent, and stores it through AttributionData.save. Failures are only logged, and app-open
 * attribution is ignored.
 */
package com.miritec.android.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.miritec.android.appsflyer.model.AttributionData;
import com.miritec.android.shared.utils.Logger;

import java.util.Map;

/**
 * Keeps the install attribution that AppsFlyer reports (media source and campaign) until
 * PaidAcqReporterService has sent it to the platform.
 */
public class ConversionListener implements AppsFlyerConversionListener {
    private static final String TAG = "ConversionListener";

    private final Context context;

    public ConversionListener(Context context) {
        // Keeps the application context, so the listener does not hold on to the context passed
        // in.
        this.context = context.getApplicationContext();
    }

    /**
     * Attribution with a media source and campaign replaces the stored one; the same attribution
     * keeps its sent flag.
     */
    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        String mediaSource = conversionData.get("media_source");
        String campaign = conversionData.get("campaign");
        // Both keys are required because AttributionData rejects null for either; partial data is
        // dropped without logging.
        if (mediaSource == null || campaign == null) {
            return;
        }
        // New data always starts with the sent flag false.
        AttributionData data = AttributionData.create(mediaSource, campaign, false);
        AttributionData stored = AttributionData.get(context);
        // With nothing stored the data is always saved; otherwise compareData decides, and a
        // stored record it matches is not overwritten with an unsent copy.
        if (stored == null || !stored.compareData(data)) {
            AttributionData.save(context, data);
        }
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Logger.debug(TAG, "conversion failure: " + errorMessage);
    }

    /**
     * App-open attribution data is neither stored nor logged.
     */
    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Logger.debug(TAG, "attribution failure: " + errorMessage);
    }
}
