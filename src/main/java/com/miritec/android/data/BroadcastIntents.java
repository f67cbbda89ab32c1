package com.miritec.android.data;

import android.content.Context;
import android.content.Intent;

/**
 * The app's broadcasts: actions named by a suffix after the package name, kept in the app.
 */
public final class BroadcastIntents {
    private BroadcastIntents() {
    }

    public static Intent createIntent(Context context, String actionSuffix) {
        return new Intent(context.getPackageName() + actionSuffix).setPackage(context.getPackageName());
    }
}
