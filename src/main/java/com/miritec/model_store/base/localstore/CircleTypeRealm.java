/*
 * Keeps a CircleType enum in Realm as text, next to the owning circle's id. The constructor and
 * saveEnum store toString() of the constant, and getEnum reads it back with CircleType.valueOf.
 * The two sides agree only while toString returns the constant's name, which is the default for an
 * enum.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.android.core.models.gson.CircleType;
import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_CircleTypeRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CircleTypeRealm extends RealmObject implements com_miritec_model_store_base_localstore_CircleTypeRealmRealmProxyInterface {

  private String id;
  private String circleType;

  public CircleTypeRealm() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public CircleTypeRealm(String id, CircleType circleType) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    ErrorLogger.checkNotNull(id);
    ErrorLogger.checkNotNull(circleType);
    realmSet$id(id);
    realmSet$circleType(circleType.toString());
  }

  public void saveEnum(CircleType circleType) {
    realmSet$circleType(circleType.toString());
  }

  /**
   * valueOf throws IllegalArgumentException for text that names no constant, and
   * NullPointerException when nothing was stored, as on an object made with the no-argument
   * constructor.
   */
  public CircleType getEnum() {
    return CircleType.valueOf(realmGet$circleType());
  }

  public String getId() {
    return realmGet$id();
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
  public String realmGet$circleType() {
    return circleType;
  }

  @Override
  public void realmSet$circleType(String s) {
    circleType = s;
  }

}
