/*
 * Copies a MemberProperties value into a Realm object keyed by an id, keeping every property as a
 * nullable Long. The constructor transfers each value unchanged, including nulls. The public
 * getters return the values through the realmGet$ accessors, which Realm's proxy subclass
 * overrides so that a managed instance reads its stored row instead of these fields. No property
 * gets a default, unlike the location and issue records in this package, and the class never
 * interprets any value.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_MemberPropertiesRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MemberPropertiesRealm extends RealmObject implements com_miritec_model_store_base_localstore_MemberPropertiesRealmRealmProxyInterface {
    /**
     * Boxed Long fields make each Realm column nullable, so a property that MemberProperties
     * leaves null stays null here rather than becoming zero.
     */
    private Long activityPermissionsAndroid;
    private Long backgroundRefresh;
    private Long backgroundRestriction;
    private Long bannersAlert;
    private Long batteryOptimization;
    private Long forceClose;
    /**
     * This is the only String field and the only value taken from a constructor parameter rather
     * than from memberProperties.
     */
    private String id;
    private Long locationPermissions;
    private Long locationPermissionsAndroidQ;
    private Long locationPermissionsWhenInUse;
    private Long locationPermissionsWhenInUseAndroid;
    private Long locationServices;
    private Long loggedOut;
    private Long notificationPermission;
    private Long powerSaveMode;
    private Long preciseLocation;
    private Long shareLocation;

    /**
     * Fills every property from memberProperties. The sixteen setter calls may run in any order,
     * because none of them reads another field.
     */
    public MemberPropertiesRealm(String id, MemberProperties memberProperties) {
        // Injects the Realm context only when this instance is a proxy; objects created with new
        // skip this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Both arguments pass through ErrorLogger.checkNotNull before any field changes.
        ErrorLogger.checkNotNull((Object) id);
        ErrorLogger.checkNotNull(memberProperties);
        realmSet$id(id);
        // Each value is passed as a Long without unboxing, so nulls from memberProperties are
        // copied as nulls and no NullPointerException arises here.
        realmSet$loggedOut(memberProperties.getLoggedOut());
        realmSet$backgroundRefresh(memberProperties.getBackgroundRefresh());
        realmSet$locationPermissions(memberProperties.getLocationPermissions());
        realmSet$locationServices(memberProperties.getLocationServices());
        realmSet$shareLocation(memberProperties.getShareLocation());
        realmSet$forceClose(memberProperties.getForceClose());
        realmSet$notificationPermission(memberProperties.getNotificationPermission());
        realmSet$bannersAlert(memberProperties.getBannersAlert());
        realmSet$backgroundRestriction(memberProperties.getBackgroundRestriction());
        realmSet$powerSaveMode(memberProperties.getPowerSaveMode());
        realmSet$locationPermissionsWhenInUse(memberProperties.getLocationPermissionsWhenInUse());
        realmSet$batteryOptimization(memberProperties.getBatteryOptimization());
        realmSet$locationPermissionsWhenInUseAndroid(memberProperties.getLocationPermissionsWhenInUseAndroid());
        realmSet$activityPermissionsAndroid(memberProperties.getActivityPermissionsAndroid());
        realmSet$locationPermissionsAndroidQ(memberProperties.getLocationPermissionsAndroidQ());
        realmSet$preciseLocation(memberProperties.getPreciseLocation());
    }

    /**
     * Realm needs this public no-argument constructor to instantiate rows. An object built this
     * way starts with every property null, including id.
     */
    public MemberPropertiesRealm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId() {
        return realmGet$id();
    }

    /**
     * Getters return nullable Longs, and assigning one to a primitive long unboxes it. For
     * example, long v = getLoggedOut() on a freshly built object throws a NullPointerException.
     */
    public Long getLoggedOut() {
        return realmGet$loggedOut();
    }

    public Long getBackgroundRefresh() {
        return realmGet$backgroundRefresh();
    }

    public Long getLocationPermissions() {
        return realmGet$locationPermissions();
    }

    public Long getLocationServices() {
        return realmGet$locationServices();
    }

    public Long getShareLocation() {
        return realmGet$shareLocation();
    }

    public Long getForceClose() {
        return realmGet$forceClose();
    }

    public Long getNotificationPermission() {
        return realmGet$notificationPermission();
    }

    public Long getBannersAlert() {
        return realmGet$bannersAlert();
    }

    public Long getBackgroundRestriction() {
        return realmGet$backgroundRestriction();
    }

    public Long getPowerSaveMode() {
        return realmGet$powerSaveMode();
    }

    public Long getLocationPermissionsWhenInUse() {
        return realmGet$locationPermissionsWhenInUse();
    }

    public Long getBatteryOptimization() {
        return realmGet$batteryOptimization();
    }

    public Long getLocationPermissionsAndroidQ() {
        return realmGet$locationPermissionsAndroidQ();
    }

    public Long getLocationPermissionsWhenInUseAndroid() {
        return realmGet$locationPermissionsWhenInUseAndroid();
    }

    public Long getActivityPermissionsAndroid() {
        return realmGet$activityPermissionsAndroid();
    }

    public Long getPreciseLocation() {
        return realmGet$preciseLocation();
    }

    /**
     * Realm's proxy overrides these accessors; for an unmanaged object they read the fields
     * directly, which is why every public getter above calls them instead of touching a field.
     */
    @Override
    public Long realmGet$activityPermissionsAndroid() {
        return this.activityPermissionsAndroid;
    }

    @Override
    public Long realmGet$backgroundRefresh() {
        return this.backgroundRefresh;
    }

    @Override
    public Long realmGet$backgroundRestriction() {
        return this.backgroundRestriction;
    }

    @Override
    public Long realmGet$bannersAlert() {
        return this.bannersAlert;
    }

    @Override
    public Long realmGet$batteryOptimization() {
        return this.batteryOptimization;
    }

    @Override
    public Long realmGet$forceClose() {
        return this.forceClose;
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public Long realmGet$locationPermissions() {
        return this.locationPermissions;
    }

    @Override
    public Long realmGet$locationPermissionsAndroidQ() {
        return this.locationPermissionsAndroidQ;
    }

    @Override
    public Long realmGet$locationPermissionsWhenInUse() {
        return this.locationPermissionsWhenInUse;
    }

    @Override
    public Long realmGet$locationPermissionsWhenInUseAndroid() {
        return this.locationPermissionsWhenInUseAndroid;
    }

    @Override
    public Long realmGet$locationServices() {
        return this.locationServices;
    }

    @Override
    public Long realmGet$loggedOut() {
        return this.loggedOut;
    }

    @Override
    public Long realmGet$notificationPermission() {
        return this.notificationPermission;
    }

    @Override
    public Long realmGet$powerSaveMode() {
        return this.powerSaveMode;
    }

    @Override
    public Long realmGet$preciseLocation() {
        return this.preciseLocation;
    }

    @Override
    public Long realmGet$shareLocation() {
        return this.shareLocation;
    }

    /**
     * Setters accept null, which clears that property's column. On a managed proxy, Realm allows
     * them only inside a write transaction.
     */
    @Override
    public void realmSet$activityPermissionsAndroid(Long activityPermissionsAndroid) {
        this.activityPermissionsAndroid = activityPermissionsAndroid;
    }

    @Override
    public void realmSet$backgroundRefresh(Long backgroundRefresh) {
        this.backgroundRefresh = backgroundRefresh;
    }

    @Override
    public void realmSet$backgroundRestriction(Long backgroundRestriction) {
        this.backgroundRestriction = backgroundRestriction;
    }

    @Override
    public void realmSet$bannersAlert(Long bannersAlert) {
        this.bannersAlert = bannersAlert;
    }

    @Override
    public void realmSet$batteryOptimization(Long batteryOptimization) {
        this.batteryOptimization = batteryOptimization;
    }

    @Override
    public void realmSet$forceClose(Long forceClose) {
        this.forceClose = forceClose;
    }

    /**
     * The id setter is the only one taking a String; the constructor calls it first, before any
     * property is copied.
     */
    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$locationPermissions(Long locationPermissions) {
        this.locationPermissions = locationPermissions;
    }

    @Override
    public void realmSet$locationPermissionsAndroidQ(Long locationPermissionsAndroidQ) {
        this.locationPermissionsAndroidQ = locationPermissionsAndroidQ;
    }

    @Override
    public void realmSet$locationPermissionsWhenInUse(Long locationPermissionsWhenInUse) {
        this.locationPermissionsWhenInUse = locationPermissionsWhenInUse;
    }

    @Override
    public void realmSet$locationPermissionsWhenInUseAndroid(Long locationPermissionsWhenInUseAndroid) {
        this.locationPermissionsWhenInUseAndroid = locationPermissionsWhenInUseAndroid;
    }

    @Override
    public void realmSet$locationServices(Long locationServices) {
        this.locationServices = locationServices;
    }

    @Override
    public void realmSet$loggedOut(Long loggedOut) {
        this.loggedOut = loggedOut;
    }

    @Override
    public void realmSet$notificationPermission(Long notificationPermission) {
        this.notificationPermission = notificationPermission;
    }

    @Override
    public void realmSet$powerSaveMode(Long powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    @Override
    public void realmSet$preciseLocation(Long preciseLocation) {
        this.preciseLocation = preciseLocation;
    }

    @Override
    public void realmSet$shareLocation(Long shareLocation) {
        this.shareLocation = shareLocation;
    }
}
