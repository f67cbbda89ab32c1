package com.miritec.android.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.helpshift.support.Support;

import java.util.HashMap;

/**
 * Opens the screens and messages that the map, widgets and dialogs start: check-ins, support and
 * connection notices.
 */
public final class CheckInLauncher {

    private CheckInLauncher() {
    }

    /** Opens a conversation with support. */
    public static void launch(Activity activity) {
        Support.showConversation(activity, new HashMap<String, Object>());
    }

    /** Tells the user that there is no network connection. */
    public static void showNoConnection(Context context) {
        Toast.makeText(context, R.string.network_failure_banner_text, Toast.LENGTH_LONG).show();
    }
}
