/*
 * Caches one PSOSPinSettingsComponent. psosComponent() makes it on the first call and returns the
 * same instance until clearPsosComponent() drops it; the next call then makes a new one.
 */
package com.miritec.koko.dagger;

import com.miritec.koko.settings.psos.PSOSPinSettingsComponent;

/**
 * The newer app shell's objects that live as long as the app, and the screens' components, each
 * made when its screen first asks and kept until the screen clears it.
 */
public class AppComponent {
    private PSOSPinSettingsComponent psosComponent;

    public PSOSPinSettingsComponent psosComponent() {
        if (psosComponent == null) {
            psosComponent = new PSOSPinSettingsComponent();
        }
        return psosComponent;
    }

    public void clearPsosComponent() {
        psosComponent = null;
    }
}
