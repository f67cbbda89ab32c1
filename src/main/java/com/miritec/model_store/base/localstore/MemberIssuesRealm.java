/*
 * Holds a member's issue record as a Realm object. The constructor copies a MemberIssues value
 * into fields and creates a nested MemberIssuesTypeRealm that carries the issue type under the
 * same id. Every public getter goes through the realmGet$ accessors, which Realm's proxy subclass
 * overrides, so a managed instance reads its stored row rather than these plain fields.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.utils360.error.ErrorLogger;

import io.realm.RealmObject;
import io.realm.com_miritec_model_store_base_localstore_MemberIssuesRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Values are kept as plain strings and booleans, except the type, which is stored as a separate
 * Realm object.
 */
public class MemberIssuesRealm extends RealmObject implements com_miritec_model_store_base_localstore_MemberIssuesRealmRealmProxyInterface {
    private String action;
    private String dialog;
    private boolean disconnected;
    private String id;
    private String status;
    private String title;
    private boolean troubleshooting;
    private MemberIssuesTypeRealm type;

    public MemberIssuesRealm(String id, MemberIssues memberIssues) {
        // Only a Realm proxy instance needs its object context injected; for an object created
        // with new the check is false and the fields are used directly.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The id and the source object both go through ErrorLogger.checkNotNull before any field
        // is written.
        ErrorLogger.checkNotNull((Object) id);
        ErrorLogger.checkNotNull(memberIssues);
        realmSet$id(id);
        realmSet$disconnected(memberIssues.isDisconnected());
        realmSet$status(memberIssues.getStatus());
        realmSet$title(memberIssues.getTitle());
        realmSet$dialog(memberIssues.getDialog());
        realmSet$action(memberIssues.getAction());
        realmSet$troubleshooting(memberIssues.isTroubleshooting());
        // The child type object reuses this record's id, so both records share one key, and a null
        // issue type becomes UNKNOWN inside that constructor.
        realmSet$type(new MemberIssuesTypeRealm(id, memberIssues.getType()));
    }

    /**
     * Realm needs a public no-argument constructor to build instances when it reads rows; this one
     * sets nothing but the proxy context, leaving null strings and false flags on an unmanaged
     * object.
     */
    public MemberIssuesRealm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Getters call realmGet$ rather than reading fields, so a managed proxy returns its stored
     * value.
     */
    public String getId() {
        return realmGet$id();
    }

    public boolean isDisconnected() {
        return realmGet$disconnected();
    }

    public String getStatus() {
        return realmGet$status();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getDialog() {
        return realmGet$dialog();
    }

    public String getAction() {
        return realmGet$action();
    }

    public boolean isTroubleshooting() {
        return realmGet$troubleshooting();
    }

    public MemberIssuesTypeRealm getType() {
        return realmGet$type();
    }

    /**
     * On an unmanaged instance these accessors simply read and write the fields; Realm's proxy
     * replaces them for managed objects, and setters on a managed object must run inside a write
     * transaction.
     */
    @Override
    public String realmGet$action() {
        return this.action;
    }

    @Override
    public String realmGet$dialog() {
        return this.dialog;
    }

    @Override
    public boolean realmGet$disconnected() {
        return this.disconnected;
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public String realmGet$status() {
        return this.status;
    }

    @Override
    public String realmGet$title() {
        return this.title;
    }

    @Override
    public boolean realmGet$troubleshooting() {
        return this.troubleshooting;
    }

    @Override
    public MemberIssuesTypeRealm realmGet$type() {
        return this.type;
    }

    @Override
    public void realmSet$action(String action) {
        this.action = action;
    }

    @Override
    public void realmSet$dialog(String dialog) {
        this.dialog = dialog;
    }

    @Override
    public void realmSet$disconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$troubleshooting(boolean troubleshooting) {
        this.troubleshooting = troubleshooting;
    }

    @Override
    public void realmSet$type(MemberIssuesTypeRealm type) {
        this.type = type;
    }
}
