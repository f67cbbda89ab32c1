/*
 * Pairs one activity lifecycle step with a bundle, both fixed once made, so a view that follows
 * the activity can act on the step through getEvent and getBundle.
 */
package com.miritec.koko.lifecycle;

import android.os.Bundle;

/**
 * A step of the hosting activity's life, passed on to views that hold their own life (a map), with
 * the state bundle when the activity saves its state.
 */
public class ActivityEvent {
    public enum Event {
        ON_START,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_SAVED_INSTANCE_STATE,
        ON_DESTROY
    }

    private final Event event;
    /**
     * Nothing here rejects null, so steps that carry no saved state may pass null.
     */
    private final Bundle bundle;

    public ActivityEvent(Event event, Bundle bundle) {
        this.event = event;
        this.bundle = bundle;
    }

    public Event getEvent() {
        return event;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
