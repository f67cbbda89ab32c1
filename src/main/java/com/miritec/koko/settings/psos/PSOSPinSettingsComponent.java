/*
 * Creates one presenter and one router when it is constructed; the builder reads these
 * package-private fields directly.
 */
package com.miritec.koko.settings.psos;

/**
 * What the SOS PIN settings screen is made of, kept while the screen is in use.
 */
public class PSOSPinSettingsComponent {
    final PSOSPinSettingsPresenter presenter = new PSOSPinSettingsPresenter();
    final PSOSPinSettingsRouter router = new PSOSPinSettingsRouter();
}
