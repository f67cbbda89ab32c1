package com.belroria.android.c.database;

import com.miritec.android.c.BaseHistoryProvider;

/**
 * Adds nothing of its own; all behavior comes from BaseHistoryProvider.
 */
public class HistoryRequestProvider extends BaseHistoryProvider {
}
