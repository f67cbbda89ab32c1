/*
 * Holds one int behind the Realm accessor pair. On a managed proxy the overridden accessors reach
 * the database, while a plain instance keeps the value in its own field.
 */
package com.miritec.model_store.base;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_RealmIntRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * One int as a Realm object, for lists of ints in the store's models. Like the other models, its
 * value is read and written through the realmGet$/realmSet$ accessors that a managed proxy
 * overrides.
 */
public class RealmInt extends RealmObject implements com_miritec_model_store_base_RealmIntRealmProxyInterface {
    private int value;

    public RealmInt() {
        // Only proxy subclasses have their object context injected here, before any accessor runs;
        // plain instances skip this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public int realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(int value) {
        this.value = value;
    }
}
