/*
 * Builds the family service's action name from the package name, so each app using this code binds
 * its own service. The bind intent carries that action and is pinned to the same package.
 */
package com.miritec.android.core.service;

import android.content.Context;
import android.content.Intent;

/**
 * The actions FamilyServiceHost answers: binding (getAction), and the family list sent to a
 * PendingIntent (GET_FAMILY, as the map widget asks for it).
 */
public final class ServiceActionProvider {

    private ServiceActionProvider() {
    }

    public static String getAction(Context context) {
        return context.getPackageName() + ".service.FAMILY";
    }

    /** The intent that binds the family service: its action, in this package. */
    public static Intent createBindIntent(Context context) {
        // Android does not bind a service from an implicit intent, so the package must be set
        // here.
        return new Intent(getAction(context)).setPackage(context.getPackageName());
    }
}
