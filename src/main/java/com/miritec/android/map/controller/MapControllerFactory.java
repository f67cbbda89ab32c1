/*
 * Builds a MapController from outside its package, where the constructor cannot be reached; each
 * call makes a new controller with its own state.
 */
package com.miritec.android.map.controller;

import android.support.v4.app.FragmentActivity;

/**
 * Makes the controller of the main map screen.
 */
public final class MapControllerFactory {

    private MapControllerFactory() {
    }

    public static MapController create(FragmentActivity activity, MapController.Host host) {
        return new MapController(activity, host);
    }
}
