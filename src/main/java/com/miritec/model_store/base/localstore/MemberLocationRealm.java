/*
 * Flattens a MemberLocation into a Realm object keyed by an id. The constructor copies every value
 * and turns the user activity, source and reverse-geocode state into strings. The getters hand
 * those strings back without parsing them. All reads and writes go through the realmGet$/realmSet$
 * accessors, which Realm's proxy subclass overrides for managed instances, so the plain fields
 * hold data only while the object is unmanaged.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.android.driver_behavior.UserActivity;
import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_MemberLocationRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MemberLocationRealm extends RealmObject implements com_miritec_model_store_base_localstore_MemberLocationRealmRealmProxyInterface {
    private float accuracy;
    private String address1;
    private String address2;
    private float battery;
    private boolean charge;
    private long endTimestamp;
    private float heading;
    /**
     * The key is supplied by the caller rather than taken from memberLocation.
     */
    private String id;
    private boolean inTransit;
    private long lastUpdatedTimestamp;
    private double latitude;
    private double longitude;
    private String name;
    /**
     * Holds the reverse-geocode state as the text from its toString(), kept as a string column
     * rather than an enum.
     */
    private String rgcStateDescription;
    private String shortAddress;
    private long since;
    /**
     * Holds the name() of the MemberLocation.Source constant, so Source.valueOf matches it
     * exactly.
     */
    private String source;
    private float speed;
    private long startTimestamp;
    /**
     * Holds the text returned by UserActivity.getActivity() rather than the constant's name.
     */
    private String userActivity;
    private boolean wifiState;

    /**
     * Copies each value straight from memberLocation. Primitives such as latitude, battery, speed
     * and the timestamps are stored as given, with no range check or unit change.
     */
    public MemberLocationRealm(String id, MemberLocation memberLocation) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Both arguments go through ErrorLogger.checkNotNull before the first field is set.
        ErrorLogger.checkNotNull((Object) id);
        ErrorLogger.checkNotNull(memberLocation);
        realmSet$id(id);
        realmSet$latitude(memberLocation.getLatitude());
        realmSet$longitude(memberLocation.getLongitude());
        realmSet$accuracy(memberLocation.getAccuracy());
        realmSet$heading(memberLocation.getHeading());
        realmSet$address1(memberLocation.getAddress1());
        realmSet$address2(memberLocation.getAddress2());
        realmSet$shortAddress(memberLocation.getShortAddress());
        realmSet$wifiState(memberLocation.isWifiState());
        realmSet$battery(memberLocation.getBattery());
        realmSet$name(memberLocation.getName());
        // Since, start and end timestamps are copied as longs without conversion, so they keep
        // whatever unit memberLocation uses.
        realmSet$since(memberLocation.getSince());
        realmSet$inTransit(memberLocation.isInTransit());
        realmSet$charge(memberLocation.isCharge());
        realmSet$startTimestamp(memberLocation.getStartTimestamp());
        realmSet$endTimestamp(memberLocation.getEndTimestamp());
        realmSet$lastUpdatedTimestamp(memberLocation.getLastUpdatedTimestamp());
        realmSet$speed(memberLocation.getSpeed());
        // A null activity is stored as UNKNOWN's activity text, so this constructor always writes
        // a value to the column.
        UserActivity userActivity = memberLocation.getUserActivity();
        if (userActivity == null) {
            userActivity = UserActivity.UNKNOWN;
        }
        realmSet$userActivity(userActivity.getActivity());
        // A missing source defaults to HTTP, the same source toMemberLocation assigns to history
        // locations.
        MemberLocation.Source source = memberLocation.getSource();
        if (source == null) {
            source = MemberLocation.Source.HTTP;
        }
        realmSet$source(source.name());
        // The reverse-geocode state is stored as its toString() text, a different conversion from
        // the name() used for source.
        realmSet$rgcStateDescription(memberLocation.getRgcState().toString());
    }

    /**
     * Realm uses this no-argument constructor when it creates instances itself. It sets only the
     * proxy context, so an unmanaged object built this way holds Java defaults: null strings, zero
     * numbers and false flags.
     */
    public MemberLocationRealm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId() {
        return realmGet$id();
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public float getAccuracy() {
        return realmGet$accuracy();
    }

    public float getHeading() {
        return realmGet$heading();
    }

    public String getAddress1() {
        return realmGet$address1();
    }

    public String getAddress2() {
        return realmGet$address2();
    }

    public String getShortAddress() {
        return realmGet$shortAddress();
    }

    public boolean isWifiState() {
        return realmGet$wifiState();
    }

    public float getBattery() {
        return realmGet$battery();
    }

    public String getName() {
        return realmGet$name();
    }

    public long getSince() {
        return realmGet$since();
    }

    public boolean isInTransit() {
        return realmGet$inTransit();
    }

    public boolean isCharge() {
        return realmGet$charge();
    }

    public long getStartTimestamp() {
        return realmGet$startTimestamp();
    }

    public long getEndTimestamp() {
        return realmGet$endTimestamp();
    }

    public long getLastUpdatedTimestamp() {
        return realmGet$lastUpdatedTimestamp();
    }

    public float getSpeed() {
        return realmGet$speed();
    }

    /**
     * This getter and the two below return the stored strings, not UserActivity, Source or
     * RGCState values, so callers convert them back themselves.
     */
    public String getUserActivity() {
        return realmGet$userActivity();
    }

    public String getSource() {
        return realmGet$source();
    }

    public String getRgcStateDescription() {
        return realmGet$rgcStateDescription();
    }

    /**
     * On an unmanaged instance these accessors just return the fields below; every public getter
     * above calls them so that a managed proxy can supply its stored data instead.
     */
    @Override
    public float realmGet$accuracy() {
        return this.accuracy;
    }

    @Override
    public String realmGet$address1() {
        return this.address1;
    }

    @Override
    public String realmGet$address2() {
        return this.address2;
    }

    @Override
    public float realmGet$battery() {
        return this.battery;
    }

    @Override
    public boolean realmGet$charge() {
        return this.charge;
    }

    @Override
    public long realmGet$endTimestamp() {
        return this.endTimestamp;
    }

    @Override
    public float realmGet$heading() {
        return this.heading;
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public boolean realmGet$inTransit() {
        return this.inTransit;
    }

    @Override
    public long realmGet$lastUpdatedTimestamp() {
        return this.lastUpdatedTimestamp;
    }

    @Override
    public double realmGet$latitude() {
        return this.latitude;
    }

    @Override
    public double realmGet$longitude() {
        return this.longitude;
    }

    @Override
    public String realmGet$name() {
        return this.name;
    }

    @Override
    public String realmGet$rgcStateDescription() {
        return this.rgcStateDescription;
    }

    @Override
    public String realmGet$shortAddress() {
        return this.shortAddress;
    }

    @Override
    public long realmGet$since() {
        return this.since;
    }

    @Override
    public String realmGet$source() {
        return this.source;
    }

    @Override
    public float realmGet$speed() {
        return this.speed;
    }

    @Override
    public long realmGet$startTimestamp() {
        return this.startTimestamp;
    }

    @Override
    public String realmGet$userActivity() {
        return this.userActivity;
    }

    @Override
    public boolean realmGet$wifiState() {
        return this.wifiState;
    }

    /**
     * Setters likewise write the fields only when the object is unmanaged. On a managed proxy,
     * Realm allows them only inside a write transaction.
     */
    @Override
    public void realmSet$accuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void realmSet$address1(String address1) {
        this.address1 = address1;
    }

    @Override
    public void realmSet$address2(String address2) {
        this.address2 = address2;
    }

    @Override
    public void realmSet$battery(float battery) {
        this.battery = battery;
    }

    @Override
    public void realmSet$charge(boolean charge) {
        this.charge = charge;
    }

    @Override
    public void realmSet$endTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    @Override
    public void realmSet$heading(float heading) {
        this.heading = heading;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$inTransit(boolean inTransit) {
        this.inTransit = inTransit;
    }

    @Override
    public void realmSet$lastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$rgcStateDescription(String rgcStateDescription) {
        this.rgcStateDescription = rgcStateDescription;
    }

    @Override
    public void realmSet$shortAddress(String shortAddress) {
        this.shortAddress = shortAddress;
    }

    @Override
    public void realmSet$since(long since) {
        this.since = since;
    }

    @Override
    public void realmSet$source(String source) {
        this.source = source;
    }

    @Override
    public void realmSet$speed(float speed) {
        this.speed = speed;
    }

    @Override
    public void realmSet$startTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @Override
    public void realmSet$userActivity(String userActivity) {
        this.userActivity = userActivity;
    }

    @Override
    public void realmSet$wifiState(boolean wifiState) {
        this.wifiState = wifiState;
    }
}
