/*
 * Wraps a MemberCommunication.Channel enum for Realm as text, together with the id of the
 * communication entry that owns it. The constructor and saveChannelType store toString() of the
 * constant, and getChannelTypeEnum parses it back with valueOf, so the stored text must match a
 * constant's name exactly.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_MemberChannelTypeRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MemberChannelTypeRealm extends RealmObject implements com_miritec_model_store_base_localstore_MemberChannelTypeRealmRealmProxyInterface {

  private String id;
  private String channelType;

  public MemberChannelTypeRealm() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public MemberChannelTypeRealm(String id, MemberCommunication.Channel channelType) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    ErrorLogger.checkNotNull(id);
    ErrorLogger.checkNotNull(channelType);
    realmSet$id(id);
    realmSet$channelType(channelType.toString());
  }

  public void saveChannelType(MemberCommunication.Channel channelType) {
    realmSet$channelType(channelType.toString());
  }

  /**
   * Throws IllegalArgumentException for unknown text, and NullPointerException when no channel was
   * stored, as on an instance made with the no-argument constructor.
   */
  public MemberCommunication.Channel getChannelTypeEnum() {
    return MemberCommunication.Channel.valueOf(realmGet$channelType());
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
  public String realmGet$channelType() {
    return channelType;
  }

  @Override
  public void realmSet$channelType(String s) {
    channelType = s;
  }
}
