package com.belroria.android.c.database;

import com.miritec.android.provider.BaseProvider;

/**
 * Adds nothing of its own; all behavior comes from BaseProvider, the history requests' queue.
 */
public class HistoryRequestProvider extends BaseProvider {
}
