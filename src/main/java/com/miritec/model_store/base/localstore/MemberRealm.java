/*
 * Holds one circle member as a Realm record: flat profile fields, links to separate Realm records
 * for features, properties, location and issues, and a list of communication records. The
 * MemberEntity constructor copies a domain entity into these fields. It derives three identifiers
 * from the entity's id and builds each nested record from this member's id. Public getters read
 * through the realmGet$ accessors rather than the fields. A Realm proxy subclass that overrides
 * those accessors therefore supplies its own values in place of the plain Java fields.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_MemberRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MemberRealm extends RealmObject implements com_miritec_model_store_base_localstore_MemberRealmRealmProxyInterface {
    /**
     * Whole toString() form of the entity id, kept apart from meberId, which holds only the id's
     * getValue() part.
     */
    private String id;
    private String circleId;
    private String meberId;
    private String firstName;
    private String lastName;
    private String loginEmail;
    private String loginPhone;
    private String avatar;
    private boolean isAdmin;
    private MemberFeaturesRealm features;

    private MemberPropertiesRealm properties;
    private MemberLocationRealm location;
    private MemberIssuesRealm issues;
    /**
     * Null, not empty, when the source entity had no communications.
     */
    private RealmList<MemberCommunicationRealm> communications;
    /**
     * Copied unchanged from the entity; no unit conversion is applied here.
     */
    private long createdAt;
    private int position;

    public MemberRealm() {
        // Realm proxies need their object context before any field access
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public MemberRealm(String mId) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Only the id is set; every other field keeps its Java default: null references, false for
        // isAdmin and 0 for createdAt and position.
        realmSet$id(mId);
    }

    public MemberRealm(MemberEntity mEntity) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        ErrorLogger.checkNotNull(mEntity);

        // One entity id yields three stored strings: id from toString(), meberId from getValue()
        // and circleId from getCircleId().
        realmSet$id(mEntity.getId().toString());
        realmSet$meberId(mEntity.getId().getValue());
        realmSet$circleId(mEntity.getId().getCircleId());
        realmSet$firstName(mEntity.getFirstName());
        realmSet$lastName(mEntity.getLastName());
        realmSet$loginEmail(mEntity.getLoginEmail());
        realmSet$loginPhone(mEntity.getLoginPhone());
        realmSet$avatar(mEntity.getAvatar());
        realmSet$isAdmin(mEntity.isAdmin());

        // The id must already be set here, because features, issues and location are each built
        // from realmGet$id(); building them before the id assignment would pass them null.
        if (mEntity.getFeatures() != null) {
            realmSet$features(new MemberFeaturesRealm(realmGet$id(), mEntity.getFeatures()));
        } else {
            realmSet$features(null);
        }

       // The whole list is converted in one call to MemberCommunicationRealm.toRealm; a null
       // source list is stored as null, not as an empty list.
       if (mEntity.getCommunications() != null) {
            realmSet$communications(MemberCommunicationRealm.toRealm(mEntity.getCommunications()));
        } else {
            realmSet$communications(null);
        }

        // Same pattern as features: a nested record is created only when the entity has one, and
        // otherwise the link is cleared to null.
        if (mEntity.getIssues() != null) {
            realmSet$issues(new MemberIssuesRealm(realmGet$id(), mEntity.getIssues()));
        } else {
            realmSet$issues(null);
        }

        if (mEntity.getLocation() != null) {
            realmSet$location(new MemberLocationRealm(realmGet$id(), mEntity.getLocation()));
        } else {
            realmSet$location(null);
        }
        realmSet$position(mEntity.getPosition());
        realmSet$createdAt(mEntity.getCreatedAt());
    }

    public String getId() {
        return realmGet$id();
    }

    public String getCircleId() {
        return realmGet$circleId();
    }

    public String getMeberId() {
        return realmGet$meberId();
    }

    public String getFirstName() {
        return realmGet$firstName();
    }

    public String getLastName() {
        return realmGet$lastName();
    }

    public String getLoginEmail() {
        return realmGet$loginEmail();
    }

    public String getLoginPhone() {
        return realmGet$loginPhone();
    }

    public String getAvatar() {
        return realmGet$avatar();
    }

    public boolean isAdmin() {
        return realmGet$isAdmin();
    }

    public MemberFeaturesRealm getFeatures() {
        return realmGet$features();
    }

    public RealmList<MemberCommunicationRealm> getCommunications() {
        return realmGet$communications();
    }

    public MemberIssuesRealm getIssues() {
        return realmGet$issues();
    }

    public MemberPropertiesRealm getProperties() {
        return realmGet$properties();
    }

    public MemberLocationRealm getLocation() {
        return realmGet$location();
    }

    public int getPosition() {
        return realmGet$position();
    }

    public long getCreatedAt() {
        return realmGet$createdAt();
    }

    /**
     * Each realmGet$ and realmSet$ pair implements the proxy interface by touching only the Java
     * field. On an instance that is not a proxy, these fields are the whole storage.
     */
    @Override
    public String realmGet$avatar() {
        return avatar;
    }

    @Override
    public String realmGet$circleId() {
        return circleId;
    }

    @Override
    public RealmList<MemberCommunicationRealm> realmGet$communications() {
        return communications;
    }

    @Override
    public long realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public MemberFeaturesRealm realmGet$features() {
        return features;
    }

    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isAdmin() {
        return isAdmin;
    }

    @Override
    public MemberIssuesRealm realmGet$issues() {
        return issues;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public MemberLocationRealm realmGet$location() {
        return location;
    }

    @Override
    public String realmGet$loginEmail() {
        return loginEmail;
    }

    @Override
    public String realmGet$loginPhone() {
        return loginPhone;
    }

    @Override
    public String realmGet$meberId() {
        return meberId;
    }

    @Override
    public int realmGet$position() {
        return position;
    }

    @Override
    public MemberPropertiesRealm realmGet$properties() {
        return properties;
    }

    @Override
    public void realmSet$avatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public void realmSet$circleId(String circleId) {
        this.circleId = circleId;
    }

    @Override
    public void realmSet$communications(RealmList<MemberCommunicationRealm> communications) {
        this.communications = communications;
    }

    @Override
    public void realmSet$createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$features(MemberFeaturesRealm features) {
        this.features = features;
    }

    @Override
    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$isAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    @Override
    public void realmSet$issues(MemberIssuesRealm issues) {
        this.issues = issues;
    }

    @Override
    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void realmSet$location(MemberLocationRealm location) {
        this.location = location;
    }

    @Override
    public void realmSet$loginEmail(String loginEmail) {
        this.loginEmail = loginEmail;
    }

    @Override
    public void realmSet$loginPhone(String loginPhone) {
        this.loginPhone = loginPhone;
    }

    @Override
    public void realmSet$meberId(String meberId) {
        this.meberId = meberId;
    }

    @Override
    public void realmSet$position(int position) {
        this.position = position;
    }

    @Override
    public void realmSet$properties(MemberPropertiesRealm properties) {
        this.properties = properties;
    }
}
