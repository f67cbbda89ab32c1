/*
 * Asks the app component for a PSOSPinSettingsComponent once, in the constructor, and then serves
 * that component's presenter and router. Repeated getPresenter or getRouter calls on one builder
 * therefore return the same objects.
 */
package com.miritec.koko.settings.psos;

import com.miritec.koko.dagger.DaggerApp;

/**
 * Hands the SOS PIN settings screen its presenter and router, from the app's component.
 */
public class PSOSPinSettingsBuilder {
    private final PSOSPinSettingsComponent component;

    public PSOSPinSettingsBuilder(DaggerApp app) {
        component = app.appComponent().psosComponent();
    }

    public PSOSPinSettingsPresenter getPresenter() {
        return component.presenter;
    }

    public PSOSPinSettingsRouter getRouter() {
        return component.router;
    }
}
