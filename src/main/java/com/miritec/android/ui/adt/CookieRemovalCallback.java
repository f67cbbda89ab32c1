/*
 * Only logs whether the old cookies were removed, tagged with the login activity's class name;
 * nothing waits on this value or changes the flow because of it.
 */
package com.miritec.android.ui.adt;

import android.webkit.ValueCallback;

import com.miritec.android.shared.utils.Logger;

/**
 * Told when the web view's old cookies are gone, before the sign-in page loads.
 */
class CookieRemovalCallback implements ValueCallback<Boolean> {
    private final ADTLoginActivity activity;

    CookieRemovalCallback(ADTLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(Boolean removed) {
        Logger.debug("ADTLoginActivity", "cookies removed: " + removed + " for " + activity.getLocalClassName());
    }
}
