package com.miritec.koko.settings.psos;

/**
 * Where the SOS PIN settings screen leads; it leads nowhere yet.
 */
public class PSOSPinSettingsRouter {
}
