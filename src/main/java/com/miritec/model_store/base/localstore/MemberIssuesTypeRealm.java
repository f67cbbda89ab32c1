/*
 * Stores a MemberIssues.Type as text alongside an id so Realm can persist it. The constructor and
 * saveEnum write the text, and getEnum turns it back into a constant.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_MemberIssuesTypeRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MemberIssuesTypeRealm extends RealmObject implements com_miritec_model_store_base_localstore_MemberIssuesTypeRealmRealmProxyInterface {
    private String id;
    private String issuesType;

    public MemberIssuesTypeRealm(String id, MemberIssues.Type type) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        ErrorLogger.checkNotNull((Object) id);
        realmSet$id(id);
        // A null type is stored as UNKNOWN, so this constructor never leaves the column null.
        if (type == null) {
            type = MemberIssues.Type.UNKNOWN;
        }
        realmSet$issuesType(type.toString());
    }

    public MemberIssuesTypeRealm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Uses the same null-to-UNKNOWN rule as the constructor when the type changes later.
     */
    public void saveEnum(MemberIssues.Type type) {
        if (type == null) {
            type = MemberIssues.Type.UNKNOWN;
        }
        realmSet$issuesType(type.toString());
    }

    public MemberIssues.Type getEnum() {
        // A record built with the no-argument constructor can still hold null; that null is
        // replaced by UNKNOWN and written back before parsing.
        if (realmGet$issuesType() == null) {
            realmSet$issuesType(MemberIssues.Type.UNKNOWN.toString());
        }
        // valueOf matches the stored text against the constant names and throws
        // IllegalArgumentException when none match.
        return MemberIssues.Type.valueOf(realmGet$issuesType());
    }

    public String getId() {
        return realmGet$id();
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public String realmGet$issuesType() {
        return this.issuesType;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$issuesType(String issuesType) {
        this.issuesType = issuesType;
    }
}
