/*
 * Lets a screen decide whether in-app messages may appear; ActivityAnalytics asks it when a screen
 * starts.
 */
package com.miritec.android.shared.ui;

/**
 * A screen that says whether in-app messages may be shown over it.
 */
public interface InAppMessageHost {
    boolean shouldShowInAppMessage();
}
