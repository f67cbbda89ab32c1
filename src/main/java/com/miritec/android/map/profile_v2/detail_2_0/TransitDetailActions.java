/*
 * Declares the callbacks the trip detail screen makes for taps on events, the incident and driving
 * upsells, the crash detection upsell and per-type event info; each receives the activity or
 * context to show its result from.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

/**
 * What the trip detail screen does when the user taps its events and upsells.
 */
public interface TransitDetailActions {
    void onEventClicked(NewBaseFragmentActivity activity, TransitDetailViewModel.TransitEvent event);

    void onIncidentUpsellClicked(NewBaseFragmentActivity activity, DriveEventType event);

    void showDrivingUpsell(NewBaseFragmentActivity activity);

    /**
     * Accepts any FragmentActivity, where the other activity callbacks need a
     * NewBaseFragmentActivity.
     */
    void showCrashDetectionUpsell(FragmentActivity activity);

    void showEventInfo(Context context, DriveEventType type);
}
