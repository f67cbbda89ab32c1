/*
 * Copies a member's feature flags and the share-off timestamp from a MemberFeatures value into a
 * Realm object, under an id the caller chooses. The constructor copies each value once, so later
 * changes to the source are not seen. There are no public setters, so through the public API the
 * fields keep the values captured at construction. Every getter goes through its realmGet$
 * accessor, so a managed proxy can answer from the database.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_MemberFeaturesRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MemberFeaturesRealm extends RealmObject implements com_miritec_model_store_base_localstore_MemberFeaturesRealmRealmProxyInterface {

  private String id;
  private boolean device;
  private boolean smartphone;
  private boolean nonSmartphoneLocating;
  private boolean shareLocation;
  /**
   * The only field here that is not a boolean flag. It is copied as a raw long, so its unit and
   * epoch are whatever MemberFeatures.getShareOffTimestamp returns.
   */
  private long shareOffTimestamp;
  private boolean pendingInvite;
  private boolean mapDisplay;

  /**
   * Realm builds instances through this constructor and injects the object context only for proxy
   * subclasses.
   */
  public MemberFeaturesRealm() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * id and member go through ErrorLogger.checkNotNull before copying; each flag and the timestamp
   * are read once through the MemberFeatures getters.
   */
  public MemberFeaturesRealm(String id, MemberFeatures member) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    ErrorLogger.checkNotNull(id);
    ErrorLogger.checkNotNull(member);
    realmSet$id(id);
    realmSet$device(member.isDevice());
    realmSet$smartphone(member.isSmartphone());
    realmSet$nonSmartphoneLocating(member.isNonSmartphoneLocating());
    realmSet$shareLocation(member.isShareLocation());
    realmSet$shareOffTimestamp(member.getShareOffTimestamp());
    realmSet$pendingInvite(member.isPendingInvite());
    realmSet$mapDisplay(member.isMapDisplay());
  }

  public String getId() {
    return realmGet$id();
  }

  public boolean isDevice() {
    return realmGet$device();
  }

  public boolean isSmartphone() {
    return realmGet$smartphone();
  }

  public boolean isNonSmartphoneLocating() {
    return realmGet$nonSmartphoneLocating();
  }

  public boolean isShareLocation() {
    return realmGet$shareLocation();
  }

  public long getShareOffTimestamp() {
    return realmGet$shareOffTimestamp();
  }

  public boolean isPendingInvite() {
    return realmGet$pendingInvite();
  }

  public boolean isMapDisplay() {
    return realmGet$mapDisplay();
  }

  /**
   * Each field has an accessor pair. On a plain instance the pair reads and writes the Java field,
   * while a managed Realm proxy overrides them to use the database; this is why the getters and
   * the constructor never touch the fields directly.
   */
  @Override
  public String realmGet$id() {
    return id;
  }

  @Override
  public void realmSet$id(String s) {
    id = s;
  }

  @Override
  public boolean realmGet$device() {
    return device;
  }

  @Override
  public void realmSet$device(boolean b) {
    device = b;
  }

  @Override
  public boolean realmGet$smartphone() {
    return smartphone;
  }

  @Override
  public void realmSet$smartphone(boolean b) {
    smartphone = b;
  }

  @Override
  public boolean realmGet$nonSmartphoneLocating() {
    return nonSmartphoneLocating;
  }

  @Override
  public void realmSet$nonSmartphoneLocating(boolean b) {
    nonSmartphoneLocating = b;
  }

  @Override
  public boolean realmGet$shareLocation() {
    return shareLocation;
  }

  @Override
  public void realmSet$shareLocation(boolean b) {
    shareLocation = b;
  }

  @Override
  public long realmGet$shareOffTimestamp() {
    return shareOffTimestamp;
  }

  @Override
  public void realmSet$shareOffTimestamp(long l) {
    shareOffTimestamp = l;
  }

  @Override
  public boolean realmGet$pendingInvite() {
    return pendingInvite;
  }

  @Override
  public void realmSet$pendingInvite(boolean b) {
    pendingInvite = b;
  }

  @Override
  public boolean realmGet$mapDisplay() {
    return mapDisplay;
  }

  @Override
  public void realmSet$mapDisplay(boolean b) {
    mapDisplay = b;
  }
}
