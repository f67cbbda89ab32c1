/*
 * Every field is a boxed Long, so null can mean not reported while 0 stays a real value. Unboxing
 * a null into a long throws NullPointerException, so callers check for null first. The all-args
 * constructor takes the sixteen values in field order.
 */
package com.miritec.model_store.base.localstore;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The states a member's device reports (permissions, settings, power), each a number or null when
 * not reported.
 */
@Getter
@AllArgsConstructor
public class MemberProperties {
    private final Long loggedOut;
    private final Long backgroundRefresh;
    private final Long locationPermissions;
    private final Long locationServices;
    private final Long shareLocation;
    private final Long forceClose;
    private final Long notificationPermission;
    private final Long bannersAlert;
    private final Long backgroundRestriction;
    private final Long powerSaveMode;
    private final Long locationPermissionsWhenInUse;
    private final Long batteryOptimization;
    private final Long locationPermissionsWhenInUseAndroid;
    private final Long activityPermissionsAndroid;
    private final Long locationPermissionsAndroidQ;
    private final Long preciseLocation;
}
