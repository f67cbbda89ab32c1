/*
 * Holds the Listener type, which declares no methods.
 */
package com.miritec.utils360;

/**
 * Callbacks of a shown notification.
 */
public final class NotificationCallbacks {

    private NotificationCallbacks() {
    }

    public interface Listener {
    }
}
