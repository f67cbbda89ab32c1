/*
 * Binds the family service only between onResume and onPause, while the started flag covers
 * onStart to onStop; so onResumeRefresh runs after each return to the front, once the binding
 * connects. The activity tracker hears of each lifecycle step. getState takes this screen out of
 * the tracker's count of started screens.
 */
package com.miritec.android.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.miritec.android.core.service.FamilyService;
import com.miritec.android.core.service.FamilyServiceStub;
import com.miritec.android.core.service.ServiceActionProvider;
import com.miritec.android.shared.utils.ActivityTracker;

/**
 * Base of the oldest settings screens: the family service is bound while the screen is in front,
 * and onResumeRefresh() fills the preferences each time it connects.
 */
public class BasePreferenceActivity extends PreferenceActivity implements ServiceConnection {

    protected FamilyService familyService;

    /**
     * Set in onStart and cleared in onStop; getState uses it so this screen does not count itself.
     */
    private boolean started;

    private boolean bound;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The hook runs after super.onPostCreate, so the preference list and its views are in
        // place when it runs.
        onPreferencesReady();
    }

    /** Runs once the preferences and the layout are in place. */
    public void onPreferencesReady() {
    }

    /** Runs each time the family service connects, while the screen is in front. */
    public void onResumeRefresh() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        ActivityTracker.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onActivityResumed(this);
        // Bound on every resume and unbound on every pause, so the service is held only while the
        // screen is in front.
        bound = bindService(ServiceActionProvider.createBindIntent(this), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        if (bound) {
            unbindService(this);
            bound = false;
        }
        // Cleared by hand because unbindService does not call onServiceDisconnected.
        familyService = null;
        ActivityTracker.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        started = false;
        ActivityTracker.onActivityStopped(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        familyService = FamilyServiceStub.asInterface(service);
        onResumeRefresh();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        familyService = null;
    }

    /** The bound family service; null while the screen is not in front. */
    public FamilyService getFamilyService() {
        return familyService;
    }

    public boolean isCurrentActivity(Class<?> type) {
        return ActivityTracker.isCurrent(type);
    }

    /** How many of the app's other screens are started; 0 when the app comes back to the front. */
    public int getState() {
        // For example, when the tracker counts 2 started screens and this one is started, the
        // result is 1; with only this screen started it is 0.
        return ActivityTracker.getStartedCount() - (started ? 1 : 0);
    }
}
