/*
 * Both methods find the router from the child's View through RouterFinder, then push or pop the
 * Navigable's controller. When no router is found, they do nothing and report nothing.
 */
package com.miritec.kokocore.navigation;

import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.miritec.koko.navigation.RouterFinder;
import com.miritec.kokocore.view.ChildView;
import com.miritec.kokocore.view.Navigable;

/**
 * Shows a screen over a view's screen, on the router of the view's activity, and takes it away.
 */
public final class NavigableUtils {
    private NavigableUtils() {
    }

    public static void attach(Navigable navigable, ChildView view) {
        Router router = RouterFinder.findRouter(view.getView());
        if (router != null) {
            router.pushController(RouterTransaction.with(navigable.getController()));
        }
    }

    public static void detach(Navigable navigable, ChildView view) {
        Router router = RouterFinder.findRouter(view.getView());
        if (router != null) {
            // popController removes the given instance, so this undoes attach only when
            // getController answers the same controller that was pushed.
            router.popController(navigable.getController());
        }
    }
}
