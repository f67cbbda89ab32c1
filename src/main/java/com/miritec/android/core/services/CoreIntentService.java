/*
 * Passes the worker thread's name on to IntentService, which stops the service once its queue of
 * intents is empty.
 */
package com.miritec.android.core.services;

import android.app.IntentService;

/**
 * Base of the app's intent services: each intent is handled on one worker thread, in order.
 */
public abstract class CoreIntentService extends IntentService {

    protected CoreIntentService(String name) {
        super(name);
    }
}
