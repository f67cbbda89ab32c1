/*
 * Exposes only the Controller; NavigableUtils pushes and pops that object.
 */
package com.miritec.kokocore.view;

import com.bluelinelabs.conductor.Controller;

/**
 * A screen that a view can lead to: its controller, pushed onto the view's router.
 */
public interface Navigable {
    Controller getController();
}
