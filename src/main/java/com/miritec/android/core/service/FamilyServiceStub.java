/*
 * Hands back the family service itself when the binder passed in is one, so a caller in the same
 * process uses the object directly, with no proxy.
 */
package com.miritec.android.core.service;

import android.os.Binder;
import android.os.IBinder;

/**
 * The binder that FamilyServiceHost hands to the screens that bind it: the service itself, in the
 * app's own process.
 */
public abstract class FamilyServiceStub extends Binder implements FamilyService {

    /** The family service behind a binder from onServiceConnected; null for any other binder. */
    public static FamilyService asInterface(IBinder binder) {
        // The instanceof test makes null, or a binder of any other class, give null instead of
        // throwing a ClassCastException.
        return binder instanceof FamilyService ? (FamilyService) binder : null;
    }
}
