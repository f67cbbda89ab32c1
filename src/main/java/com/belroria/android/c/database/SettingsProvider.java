package com.belroria.android.c.database;

import com.miritec.android.c.Prefs;

/**
 * Adds nothing of its own; all behavior comes from Prefs.
 */
public class SettingsProvider extends Prefs {
}
