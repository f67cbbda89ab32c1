// Stand-in for Helpshift (not served by any registry), newer API generation: the support screens.
// A plain stand-in: it opens no screen.
package com.helpshift.support;

import android.app.Activity;

import com.helpshift.Core;

import java.util.Map;

public final class Support implements Core.ApiProvider {
    /** When the FAQ screens offer "contact us". */
    public enum EnableContactUs {
        AFTER_VIEWING_FAQS
    }

    private static final Support INSTANCE = new Support();

    private Support() {
    }

    public static Support getInstance() {
        return INSTANCE;
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
    }
}
