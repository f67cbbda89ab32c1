package com.belroria.android.c.database;

/**
 * Adds nothing of its own; all behavior comes from the settings provider.
 */
public class SettingsProvider extends com.miritec.android.settings.data.SettingsProvider {
}
