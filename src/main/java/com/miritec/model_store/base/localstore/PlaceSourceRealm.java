/*
 * Stores a PlaceSource enum in Realm as its constant name string under an id. The enum is rebuilt
 * on read with valueOf.
 */
package com.miritec.model_store.base.localstore;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_PlaceSourceRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class PlaceSourceRealm extends RealmObject implements com_miritec_model_store_base_localstore_PlaceSourceRealmRealmProxyInterface {
    private String id;
    private String source;

    public PlaceSourceRealm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public PlaceSourceRealm(String id, PlaceSource placeSource) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        com.miritec.utils360.error.ErrorLogger.checkNotNull((Object) id);
        com.miritec.utils360.error.ErrorLogger.checkNotNull(placeSource);

        realmSet$id(id);
        // The name() string, not the ordinal, is stored, so reordering PlaceSource constants does
        // not change stored values, but renaming one does.
        realmSet$source(placeSource.name());
    }

    public void saveEnum(PlaceSource placeSource) {
        realmSet$source(placeSource.name());
    }

    public PlaceSource getEnum() {
        // valueOf throws IllegalArgumentException if the stored string matches no current
        // constant. It throws NullPointerException if source is still null, as after the
        // no-argument constructor.
        return PlaceSource.valueOf(realmGet$source());
    }

    public String getId() {
        return realmGet$id();
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$source() {
        return source;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$source(String source) {
        this.source = source;
    }
}
