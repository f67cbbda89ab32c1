// Stand-in for Appboy (not served by any registry): the in-app message manager. A plain stand-in:
// no messages ever arrive, so there is never one to display.
package com.appboy.ui.inappmessage;

public final class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager INSTANCE = new AppboyInAppMessageManager();

    private AppboyInAppMessageManager() {
    }

    public static AppboyInAppMessageManager getInstance() {
        return INSTANCE;
    }

    /** True when a message is being shown; there are none. */
    public boolean requestDisplayInAppMessage() {
        return false;
    }
}
