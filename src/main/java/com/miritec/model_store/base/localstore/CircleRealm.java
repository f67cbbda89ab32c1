/*
 * Maps a CircleEntity into a Realm object graph: the circle itself, a CircleTypeRealm and a
 * CircleFeaturesRealm that reuse the circle's id, and a RealmList holding one MemberRealm per
 * member entity. The entity constructor sets the id first because both child objects are built
 * from realmGet$id(). Counters and creation time are copied as plain numbers. Getters read through
 * realmGet$ accessors, so a managed proxy can serve them from the database.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.android.core.models.gson.CircleType;
import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_CircleRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CircleRealm extends RealmObject implements com_miritec_model_store_base_localstore_CircleRealmRealmProxyInterface {

  private String id;
  private String name;
  private CircleTypeRealm type;
  private CircleFeaturesRealm features;
  /**
   * Filled by the entity constructor with one MemberRealm per MemberEntity, in entity order; it
   * stays null on instances made by the other constructors.
   */
  private RealmList<MemberRealm> members;
  private int unreadMessages;
  private int unreadNotifications;
  private long createdAt;

  public CircleRealm() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * Sets only the id. Name, type, features and members stay null and the counters zero, so callers
   * of this constructor must not assume the child objects exist.
   */
  public CircleRealm(String id) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    realmSet$id(id);
  }

  public CircleRealm(CircleEntity circle) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    ErrorLogger.checkNotNull(circle);
    // The entity's id is turned into the key with toString(). This must run before the child
    // objects are built, because they copy realmGet$id().
    realmSet$id(circle.getId().toString());
    realmSet$name(circle.getName());
    // A missing type falls back to CircleType.BASIC, so every circle built from an entity has a
    // non-null type object. For example, an entity whose getType() returns null is stored with
    // BASIC.
    if (circle.getType() != null) {
      realmSet$type(new CircleTypeRealm(realmGet$id(), circle.getType()));
    } else {
      realmSet$type(new CircleTypeRealm(realmGet$id(), CircleType.BASIC));
    }
    realmSet$unreadMessages(circle.getUnreadMessages());
    realmSet$unreadNotifications(circle.getUnreadNotifications());
    realmSet$createdAt(circle.getCreatedAt());
    realmSet$features(new CircleFeaturesRealm(realmGet$id(), circle));
    // A new list is created before the loop because the field starts out null; an entity with no
    // members gives an empty list, not null.
    realmSet$members(new RealmList<MemberRealm>());
    for (MemberEntity member : circle.getMembers()) {
      realmGet$members().add(new MemberRealm(member));
    }
  }

  public String getId() {
    return realmGet$id();
  }

  public String getName() {
    return realmGet$name();
  }

  public CircleTypeRealm getType() {
    return realmGet$type();
  }

  public int getUnreadMessages() {
    return realmGet$unreadMessages();
  }

  public int getUnreadNotifications() {
    return realmGet$unreadNotifications();
  }

  public long getCreatedAt() {
    return realmGet$createdAt();
  }

  public CircleFeaturesRealm getFeatures() {
    return realmGet$features();
  }

  public RealmList<MemberRealm> getMembers() {
    return realmGet$members();
  }

  @Override
  public String realmGet$id() {
    return id;
  }

  @Override
  public void realmSet$id(String s) {
    id = s;
  }

  @Override
  public String realmGet$name() {
    return name;
  }

  @Override
  public void realmSet$name(String s) {
    name = s;
  }

  @Override
  public RealmList<MemberRealm> realmGet$members() {
    return members;
  }

  @Override
  public void realmSet$members(RealmList<MemberRealm> list) {
    members = list;
  }

  @Override
  public CircleTypeRealm realmGet$type() {
    return type;
  }

  @Override
  public void realmSet$type(CircleTypeRealm type) {
    this.type = type;
  }

  @Override
  public int realmGet$unreadMessages() {
    return unreadMessages;
  }

  @Override
  public void realmSet$unreadMessages(int i) {
    unreadMessages = i;
  }

  @Override
  public int realmGet$unreadNotifications() {
    return unreadNotifications;
  }

  @Override
  public void realmSet$unreadNotifications(int i) {
    unreadNotifications = i;
  }

  @Override
  public long realmGet$createdAt() {
    return createdAt;
  }

  @Override
  public void realmSet$createdAt(long l) {
    createdAt = l;
  }

  @Override
  public CircleFeaturesRealm realmGet$features() {
    return features;
  }

  @Override
  public void realmSet$features(CircleFeaturesRealm circleFeaturesRealm) {
    features = circleFeaturesRealm;
  }

}
