/*
 * Makes broadcast intents whose action is the package name plus a suffix, leaving the building to
 * IntentFactory.
 */
package com.miritec.android.data;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.shared.IntentFactory;

/**
 * The app's broadcasts: actions named by a suffix after the package name, kept in the app.
 */
public final class BroadcastIntents {
    private BroadcastIntents() {
    }

    public static Intent createIntent(Context context, String actionSuffix) {
        return IntentFactory.create(context, actionSuffix);
    }
}
