/*
 * All twenty fields are final and are set through the Lombok all-args constructor in declaration
 * order. Neighbouring fields often share a type, so mix-ups compile unnoticed: latitude and
 * longitude are both doubles, accuracy and heading both floats, and the three timestamps from
 * startTimestamp on all longs. Source has only HTTP.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.android.driver_behavior.UserActivity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where a member is: the position with its addresses, device state, the span of time spent there,
 * what the member was doing, how the location came and how far its address lookup got.
 */
@Getter
@AllArgsConstructor
public class MemberLocation {
    public enum Source {
        HTTP
    }

    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final float heading;
    private final String address1;
    private final String address2;
    private final String shortAddress;
    private final boolean wifiState;
    private final float battery;
    private final String name;
    private final long since;
    private final boolean inTransit;
    private final boolean charge;
    private final long startTimestamp;
    private final long endTimestamp;
    private final long lastUpdatedTimestamp;
    private final float speed;
    private final UserActivity userActivity;
    private final Source source;
    private final ReverseGeocodeEntity.RGCState rgcState;
}
