/*
 * A base class with no-op hooks and zero preferences, so subclasses override only what they need.
 * An active policy gets start, then onLocation for each fix until onLocation returns false or the
 * policy is stopped, with reset and forceReset in between. shutdown and forceReset default to stop
 * and reset.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;

/**
 * One reason to want the device's location (the app in the foreground, a one-off update, a
 * drive...). LocationDispatch merges the requests of the active policies into one location
 * request and hands each new location to every active policy.
 */
public abstract class Policy {

    /** Called when the policy becomes active; lMode is the location mode asked for, or null. */
    public void start(Context context, String lMode) {
    }

    public void stop(Context context) {
    }

    /** Called for every active policy by LocationDispatch.resetPolicies. */
    public void reset(Context context) {
    }

    /** Called when the policy's alarm fires (LocationAlarmManager), active or not. */
    public void forceReset(Context context) {
        // By default an alarm firing acts as a reset; MovementPolicy overrides this.
        reset(context);
    }

    /** Ends the policy at once, e.g. when airplane mode turns on. */
    public void shutdown(Context context) {
        stop(context);
    }

    /**
     * A new location: the last saved one, and whether the one just received was saved. Returns
     * false when the policy is done; LocationDispatch then stops and deactivates it.
     */
    public boolean onLocation(Context context, Location location, boolean saved) {
        // The default keeps the policy active.
        return true;
    }

    public boolean needsNetworkLocation(Context context, PolicyStore.PolicyEditor editor) {
        // Both provider flags default to false, so a policy that does not override them asks for
        // no provider.
        return false;
    }

    public boolean needsGpsLocation(Context context, PolicyStore.PolicyEditor editor) {
        return false;
    }

    /** How long the location request runs (ms); 0 for no preference. */
    public long getExpirationDuration(Context context) {
        return 0;
    }

    public long getInterval(Context context) {
        return 0;
    }

    public long getFastestInterval(Context context) {
        return 0;
    }

    /** Ends this active policy from inside: stops it, deactivates it and updates the requests. */
    protected void finish(Context context, String name) {
        stop(context);
        // One editor gathers the deactivation and the request update so they commit together;
        // requests are rebuilt after the removal, so they leave this policy out.
        PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
        PolicyStore.deactivatePolicy(context, name, editor);
        LocationDispatch.updateLocationRequests(context, editor);
        editor.commit(context);
    }
}
