/*
 * Stores one alert toggle for a place as a Realm object. Two constructors fill the same three
 * fields, either from explicit values or from a PlaceSetting. Only the toggle has a public setter,
 * so through the public API the id and place id stay as set at construction.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_CircleMemberPlaceSettingsRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CircleMemberPlaceSettingsRealm extends RealmObject implements com_miritec_model_store_base_localstore_CircleMemberPlaceSettingsRealmRealmProxyInterface {

  private String id;

  private String placeId;

  private boolean alertToggle;

  public CircleMemberPlaceSettingsRealm() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * id and placeId go through ErrorLogger.checkNotNull; alertToggle is a primitive and needs no
   * check.
   */
  public CircleMemberPlaceSettingsRealm(String id, String placeId, boolean alertToggle) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    ErrorLogger.checkNotNull(id);
    ErrorLogger.checkNotNull(placeId);
    realmSet$id(id);
    realmSet$placeId(placeId);
    realmSet$alertToggle(alertToggle);
  }

  /**
   * The member id becomes this object's id, so settings built this way for one member share an id
   * and differ only by place id.
   */
  public CircleMemberPlaceSettingsRealm(String memberId, PlaceSetting placeSetting) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    ErrorLogger.checkNotNull(memberId);
    ErrorLogger.checkNotNull(placeSetting);
    realmSet$id(memberId);
    realmSet$placeId(placeSetting.getPlaceId());
    realmSet$alertToggle(placeSetting.isAlertToggle());
  }

  public String getId() {
    return realmGet$id();
  }

  public String getPlaceId() {
    return realmGet$placeId();
  }

  public boolean isAlertToggle() {
    return realmGet$alertToggle();
  }

  /**
   * Writes through realmSet$alertToggle; on a managed Realm object such a write is accepted only
   * inside a write transaction.
   */
  public void setAlertToggle(boolean alertToggle) {
    realmSet$alertToggle(alertToggle);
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
  public String realmGet$placeId() {
    return placeId;
  }

  @Override
  public void realmSet$placeId(String s) {
    placeId = s;
  }

  @Override
  public boolean realmGet$alertToggle() {
    return alertToggle;
  }

  @Override
  public void realmSet$alertToggle(boolean b) {
    alertToggle = b;
  }
}
