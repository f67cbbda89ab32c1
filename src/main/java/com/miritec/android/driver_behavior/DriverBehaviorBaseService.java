/*
 * Base for the drive-analysis services. Each subclass supplies two things: the delegate, which is
 * built once the service is created, and the SDK user id it reports under.
 */
package com.miritec.android.driver_behavior;

import android.app.Service;

import com.miritec.android.driver_behavior.delegate.DriverBehaviorDelegate;

/**
 * A service that works for the signed-in user's drive analysis: it builds its delegate when
 * created and knows the user id it reports under.
 */
public abstract class DriverBehaviorBaseService extends Service {
    protected DriverBehaviorDelegate delegate;
    protected String userId;

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs after super.onCreate, so delegate stays null until that point.
        delegate = createDelegate();
    }

    protected abstract DriverBehaviorDelegate createDelegate();

    /** The id the SDK records this user under (not Context's getUserId, the Android user). */
    protected abstract String getSdkUserId();
}
