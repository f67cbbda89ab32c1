/*
 * Stores a Place.Type in Realm as its integer id. The enum is found again by matching that id.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.android.core.models.gson.Place;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_PlaceTypeRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class PlaceTypeRealm extends RealmObject implements com_miritec_model_store_base_localstore_PlaceTypeRealmRealmProxyInterface {
    int type;

    public PlaceTypeRealm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public PlaceTypeRealm(int type) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$type(type);
    }

    /**
     * Linear scan over all constants that returns the first whose id equals the stored int, or
     * null when none does. For example, a record made by the no-argument constructor holds 0 and
     * matches only a constant whose id is 0.
     */
    public Place.Type getEnum() {
        for (Place.Type placeType : Place.Type.values()) {
            if (realmGet$type() == placeType.id) {
                return placeType;
            }
        }
        return null;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }
}
