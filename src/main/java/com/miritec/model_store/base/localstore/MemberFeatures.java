/*
 * Lombok's @AllArgsConstructor takes the seven fields in declaration order. Reordering these
 * booleans therefore reorders the constructor's arguments without any compile error.
 */
package com.miritec.model_store.base.localstore;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a member's device is and shares: a device or a smartphone, location sharing (and since
 * when it is off), a pending invite, whether the member shows on the map.
 */
@Getter
@AllArgsConstructor
public class MemberFeatures {
    private final boolean device;
    private final boolean smartphone;
    private final boolean nonSmartphoneLocating;
    private final boolean shareLocation;
    private final long shareOffTimestamp;
    private final boolean pendingInvite;
    private final boolean mapDisplay;
}
