package com.gallevo.sdk;

/**
 * Supplies the notifications the SDK shows while it records; the app may pass none.
 */
public interface GallevoNotificationProvider {
}
