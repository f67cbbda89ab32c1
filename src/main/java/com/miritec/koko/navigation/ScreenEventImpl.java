/*
 * Wraps a Conductor Controller as a ScreenEvent; the view that handles the event reads it back
 * with getController to show that screen.
 */
package com.miritec.koko.navigation;

import com.bluelinelabs.conductor.Controller;
import com.miritec.koko.mvp.ScreenEvent;

/**
 * A move to the screen of a controller, pushed onto the router of the view that handles it.
 */
public class ScreenEventImpl implements ScreenEvent {
    private final Controller controller;

    public ScreenEventImpl(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }
}
