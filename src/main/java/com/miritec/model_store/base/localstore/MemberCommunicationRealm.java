/*
 * Turns MemberCommunication values into Realm objects whose id is built from the entry's type,
 * value and channel. The constructor derives that id first and then reuses it for the nested
 * MemberChannelTypeRealm. toRealm applies the constructor to each item of a list in order.
 */
package com.miritec.model_store.base.localstore;

import android.text.TextUtils;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_MemberCommunicationRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.List;

public class MemberCommunicationRealm extends RealmObject implements com_miritec_model_store_base_localstore_MemberCommunicationRealmRealmProxyInterface {

  private String id;
  public String value;
  public String type;
  public MemberChannelTypeRealm channel;

  public MemberCommunicationRealm() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public MemberCommunicationRealm(MemberCommunication member) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    ErrorLogger.checkNotNull(member);
    // Builds "type/value/channel", using "none" for any part that is null or empty. For example,
    // type "phone" with an empty value gives "phone/none/" followed by the channel constant's
    // name. Entries that match on all three parts get the same id.
    realmSet$id(
      (TextUtils.isEmpty(member.type) ? "none" : member.type) + "/"
        + (TextUtils.isEmpty(member.value) ? "none" : member.value) + "/"
        + (TextUtils.isEmpty(member.channel.name()) ? "none" : member.channel.name())
    );
    realmSet$value(member.value);
    realmSet$type(member.type);
    realmSet$channel(new MemberChannelTypeRealm(realmGet$id(), member.channel));
  }

  /**
   * Returns a new unmanaged RealmList in input order. An empty input gives an empty list, and
   * duplicate entries become separate objects that share an id.
   */
  static RealmList<MemberCommunicationRealm> toRealm(List<MemberCommunication> memberCommunications) {
    ErrorLogger.checkNotNull(memberCommunications);
    RealmList<MemberCommunicationRealm> memberCommunicationRealm = new RealmList<>();
    for (MemberCommunication member : memberCommunications) {
      memberCommunicationRealm.add(new MemberCommunicationRealm(member));
    }
    return memberCommunicationRealm;
  }

  public String getId() {
    return realmGet$id();
  }

  public String getValue() {
    return realmGet$value();
  }

  public String getType() {
    return realmGet$type();
  }

  public MemberChannelTypeRealm getChannel() {
    return realmGet$channel();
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
  public MemberChannelTypeRealm realmGet$channel() {
    return channel;
  }

  @Override
  public void realmSet$channel(MemberChannelTypeRealm memberChannelTypeRealm) {
    channel = memberChannelTypeRealm;
  }

  @Override
  public String realmGet$value() {
    return value;
  }

  @Override
  public void realmSet$value(String s) {
    value = s;
  }

  @Override
  public String realmGet$type() {
    return type;
  }

  @Override
  public void realmSet$type(String s) {
    type = s;
  }
}
