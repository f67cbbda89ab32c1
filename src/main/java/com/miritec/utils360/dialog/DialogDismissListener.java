/*
 * Gets the dismissed dialog itself, so one listener can tell dialogs apart.
 */
package com.miritec.utils360.dialog;

import com.miritec.utils360.BaseDialogFragment;

/**
 * Told when a dialog of the app has been dismissed.
 */
public interface DialogDismissListener {
    void onDialogDismissed(BaseDialogFragment dialog);
}
