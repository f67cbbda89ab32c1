// Stand-in for Helpshift (not served by any registry), oldest API generation: the Helpshift
// facade. A plain stand-in: installing does nothing and no support screen opens.
package com.helpshift;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

public final class Helpshift {
    private Helpshift() {
    }

    public static void install(Application application, String apiKey, String domain, String appId) {
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
    }
}
