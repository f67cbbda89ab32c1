/*
 * Stores a circle's pricing and product fields as a Realm object under an id the caller supplies.
 * The data constructor copies monthly price, yearly price, owner id and SKU id from a CircleEntity
 * once, so later changes to the entity do not show here. Each getter reads through its realmGet$
 * accessor, which a managed Realm proxy can override to read from the database.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_CircleFeaturesRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CircleFeaturesRealm extends RealmObject implements com_miritec_model_store_base_localstore_CircleFeaturesRealmRealmProxyInterface {

  private String id;
  private double priceMonth;
  private double priceYear;
  private String ownerId;
  private String skuId;

  /**
   * Realm needs a public no-argument constructor to build instances itself; the context is
   * injected only when the instance is a RealmObjectProxy subclass.
   */
  public CircleFeaturesRealm() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * Both arguments go through ErrorLogger.checkNotNull before any field is written. CircleRealm
   * passes its own id here, so the features object shares the circle's id.
   */
  public CircleFeaturesRealm(String id, CircleEntity circle) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    ErrorLogger.checkNotNull(id);
    ErrorLogger.checkNotNull(circle);
    realmSet$id(id);
    realmSet$priceMonth(circle.getPriceMonth());
    realmSet$priceYear(circle.getPriceYear());
    realmSet$ownerId(circle.getOwnerId());
    realmSet$skuId(circle.getSkuId());
  }

  public String getId() {
    return realmGet$id();
  }

  public double getPriceMonth() {
    return realmGet$priceMonth();
  }

  public double getPriceYear() {
    return realmGet$priceYear();
  }

  public String getOwnerId() {
    return realmGet$ownerId();
  }

  public String getSkuId() {
    return realmGet$skuId();
  }

  @Override
  public String realmGet$ownerId() {
    return ownerId;
  }

  @Override
  public void realmSet$ownerId(String s) {
    ownerId = s;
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
  public double realmGet$priceMonth() {
    return priceMonth;
  }

  @Override
  public void realmSet$priceMonth(double d) {
    priceMonth = d;
  }

  @Override
  public double realmGet$priceYear() {
    return priceYear;
  }

  @Override
  public void realmSet$priceYear(double d) {
    priceYear = d;
  }

  @Override
  public String realmGet$skuId() {
    return skuId;
  }

  @Override
  public void realmSet$skuId(String s) {
    skuId = s;
  }
}
