package com.miritec.model_store.base.localstore;

import com.miritec.model_store.base.entity.Entity;

import io.realm.RealmObject;

/**
 * Two-way mapping between a store entity and its Realm object. Subclasses supply both directions.
 */
public abstract class RealmConverter<StoreType extends Entity, RealmType extends RealmObject> {

    /**
     * Convert Store Object type to Realm Object type
     *
     * @param storeModel Object of Store type that need to convert
     * @return Realm Type of Object type.
     */
    public abstract RealmType convertToRealmType(StoreType storeModel);

    /**
     * Convert Realm Object type to Store Object type.
     *
     * @param realmModel Object of Realm type that need to convert
     * @return Store Type of Object type
     */
    public abstract StoreType convertToStoreType(RealmType realmModel);

    /**
     * Combines an existing Store Object with a newer one. By default the newer object is returned unchanged.
     *
     * @param originalStoreMode existing Object of Store type
     * @param realmModel        Object of Store type, which contain some new values
     * @return the newer Store Object.
     */
    public StoreType overwriteNonNullFields(StoreType originalStoreMode, StoreType realmModel) {

        // Nothing from originalStoreMode survives here, so null fields in the newer object stay
        // null. A subclass must override this method to keep older values.
        return realmModel;
    }
}
