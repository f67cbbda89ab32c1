/*
 * Shows and hides the keyboard by delegating to BatteryUtils. It also reads the system's default
 * input method setting to decide whether the user should be warned with a simple dialog.
 */
package com.miritec.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.BatteryUtils;

/**
 * The soft keyboard: show and hide it, and whether the one in use can type into the app's search.
 */
public final class KeyboardUtils {
    /** Input methods known to break the app's search fields. */
    private static final String[] UNSUPPORTED = {"com.nuance.swype.input"};

    private KeyboardUtils() {
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        BatteryUtils.hideKeyboard(context, windowToken);
    }

    public static void showKeyboard(View view) {
        BatteryUtils.showKeyboard(view);
    }

    /** False when the default input method is one of those that break the search. */
    public static boolean isSupported(Context context) {
        // The setting holds the input method's flattened component name, or null when unset.
        String current = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (!TextUtils.isEmpty(current)) {
            for (String unsupported : UNSUPPORTED) {
                // This is a prefix test, so any service of a listed package matches, whatever
                // class name follows the package.
                if (current.startsWith(unsupported)) {
                    return false;
                }
            }
        }
        // No setting, or an empty one, counts as supported.
        return true;
    }

    public static AlertDialog createUnsupportedDialog(Activity activity) {
        // The OK button has no listener, so tapping it only closes the dialog; the caller must
        // show the returned dialog.
        return new AlertDialog.Builder(activity).setMessage(R.string.keyboard_not_supported)
                .setPositiveButton(R.string.okay, null).create();
    }
}
