/*
 * Reads the dialog's edit_data field, trims surrounding whitespace and returns it to the starting
 * activity with RESULT_OK before finishing the dialog.
 */
package com.miritec.android.ui.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.miritec.android.res.Ids;

/** Hands the typed value back to the caller (RESULT_OK, extra com.miritec.ui.INFO). */
class AlertInputSendListener implements View.OnClickListener {
    private final AlertInputDialog dialog;

    AlertInputSendListener(AlertInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String value = ((EditText) dialog.findViewById(Ids.edit_data)).getText().toString().trim();
        // setResult has to come before finish(), or the caller receives RESULT_CANCELED with no
        // data.
        dialog.setResult(Activity.RESULT_OK, new Intent().putExtra("com.miritec.ui.INFO", value));
        dialog.finish();
    }
}
