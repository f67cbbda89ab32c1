/*
 * Builds alert dialogs, without showing them, that explain a permission and offer a button to the
 * app's page in system settings. The contacts and SMS variants only choose the title and message
 * resources for createPermissionDialog. The caller shows the dialog.
 */
package com.miritec.android.shared.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.belroria.android.c.R;

/**
 * Dialogs for a permission the user turned down for good: they say what it is for and open the
 * app's system settings, where it can be granted.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    public static AlertDialog createContactsPermissionDialog(Activity activity) {
        return createPermissionDialog(activity, R.string.contacts_permission, R.string.contacts_permission_explanation_message);
    }

    public static AlertDialog createSmsPermissionDialog(Activity activity) {
        return createPermissionDialog(activity, R.string.sms_permission, R.string.sms_permission_explanation_message);
    }

    public static AlertDialog createPermissionDialog(final Activity activity, int title, int message) {
        // The positive button carries the settings title; the cancel button has no listener, so it
        // only dismisses.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.settings_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A package URI with the app's own name opens its App info screen, where
                        // the permission can be granted; the activity starts it, so it must still
                        // be running.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
