/*
 * Converts a MemberHistoryLocation into a MemberLocation in one static call. Each nullable boxed
 * value is replaced by a fixed default, so the target always gets a concrete value, and every
 * result is marked with the HTTP source.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.android.driver_behavior.UserActivity;

import org.joda.time.DateTimeUtils;

public final class MemberHistoryLocationKt {
    /**
     * Fails with a NullPointerException on the first getter call when memberHistoryLocation is
     * null, before any default is applied.
     */
    public static final MemberLocation toMemberLocation(MemberHistoryLocation memberHistoryLocation) {
        // Each nullable getter is read once into one of these locals, so the null test and the
        // unboxing see the same value.
        Boolean wifiState;
        Float battery;
        Long since;
        Boolean charge;
        Long lastUpdatedTimestamp;
        Float speed;
        UserActivity userActivity;
        ReverseGeocodeEntity.RGCState rgcState;
        // Defaults are false for wifiState and charge, 0 for battery, speed and since, UNKNOWN for
        // userActivity and IN_PROGRESS for rgcState. A missing lastUpdatedTimestamp becomes the
        // Joda clock in seconds; for example, 5,999 ms gives 5 because long division truncates,
        // and Joda's clock can be fixed in tests to make that fallback predictable.
        return new MemberLocation(memberHistoryLocation.getLatitude(), memberHistoryLocation.getLongitude(),
                memberHistoryLocation.getAccuracy(), memberHistoryLocation.getHeading(),
                memberHistoryLocation.getAddress1(), memberHistoryLocation.getAddress2(),
                memberHistoryLocation.getShortAddress(),
                (wifiState = memberHistoryLocation.getWifiState()) != null ? wifiState.booleanValue() : false,
                (battery = memberHistoryLocation.getBattery()) != null ? battery.floatValue() : 0.0F,
                memberHistoryLocation.getName(),
                (since = memberHistoryLocation.getSince()) != null ? since.longValue() : 0L,
                memberHistoryLocation.getInTransit(),
                (charge = memberHistoryLocation.getCharge()) != null ? charge.booleanValue() : false,
                memberHistoryLocation.getStartTimestamp(), memberHistoryLocation.getEndTimestamp(),
                // falls back to the current time in seconds
                (lastUpdatedTimestamp = memberHistoryLocation.getLastUpdatedTimestamp()) != null
                        ? lastUpdatedTimestamp.longValue() : DateTimeUtils.currentTimeMillis() / 1000L,
                (speed = memberHistoryLocation.getSpeed()) != null ? speed.floatValue() : 0.0F,
                (userActivity = memberHistoryLocation.getUserActivity()) != null ? userActivity : UserActivity.UNKNOWN,
                MemberLocation.Source.HTTP,
                (rgcState = memberHistoryLocation.getRgcState()) != null ? rgcState
                        : ReverseGeocodeEntity.RGCState.IN_PROGRESS);
    }
}
