/*
 * A plain confirm dialog that offers to place an order by phone. Both buttons report to the
 * caller's listener, and createCallIntent() builds the intent a positive answer can start.
 */
package com.miritec.android.ui.instantupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.miritec.android.res.Strings;

/**
 * Offers to place an order by phone, with the app's sales line: the listener hears "Call"
 * (BUTTON_POSITIVE) or "Cancel".
 */
public class InstantUpdateDialog extends AlertDialog {

    public InstantUpdateDialog(Context context, DialogInterface.OnClickListener listener) {
        super(context);
        setTitle(context.getString(Strings.order_by_phone_title));
        setMessage(context.getString(Strings.order_by_phone_message));
        // Both buttons share the listener; it tells them apart by the which value.
        setButton(BUTTON_POSITIVE, context.getString(Strings.call), listener);
        setButton(BUTTON_NEGATIVE, context.getString(Strings.btn_cancel), listener);
    }

    /** Opens the dialer on the sales line. */
    public static Intent createCallIntent(Context context) {
        // ACTION_DIAL only opens the dialer with the sales number from resources filled in. The
        // user still presses call, so no call permission is needed.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + context.getString(Strings.sales_phone_number)));
    }
}
