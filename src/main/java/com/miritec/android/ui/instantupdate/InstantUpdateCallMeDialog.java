/*
 * An alert dialog holding a single phone number field. Both buttons go to the caller's listener,
 * which can then read the number with getPhoneNumber() or build the email with
 * createRequestIntent(). The field formats the number as it is typed.
 */
package com.miritec.android.ui.instantupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.widget.EditText;

import com.miritec.android.res.Strings;

/**
 * Asks for the user's phone number so that sales can call back and take the order: the listener
 * hears "Call me" (BUTTON_POSITIVE) or "Cancel".
 */
public class InstantUpdateCallMeDialog extends AlertDialog {
    private final EditText phoneField;

    public InstantUpdateCallMeDialog(Context context, DialogInterface.OnClickListener listener) {
        super(context);
        phoneField = new EditText(context);
        // Phone input brings up the dial pad. The formatting watcher inserts separators while
        // typing, and getPhoneNumber() keeps them because trim() only strips the ends.
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneField.setHint(Strings.your_phone_number);
        setView(phoneField);
        setTitle(context.getString(Strings.call_me_title));
        setMessage(context.getString(Strings.call_me_message));
        // Both buttons share one listener, which tells them apart by the which argument it
        // receives.
        setButton(BUTTON_POSITIVE, context.getString(Strings.call_me), listener);
        setButton(BUTTON_NEGATIVE, context.getString(Strings.btn_cancel), listener);
    }

    public String getPhoneNumber() {
        // An empty field gives an empty string, and that empty string is still put into the email
        // body by createRequestIntent().
        return phoneField.getText().toString().trim();
    }

    /** An email to sales asking for a call back at the number typed in. */
    public Intent createRequestIntent(String product) {
        Context context = getContext();
        // SENDTO with a mailto URI limits the choice to email apps. The subject names the product
        // passed in, and the body carries the typed number.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:premium@support.example"))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(Strings.call_me_subject, product))
                .putExtra(Intent.EXTRA_TEXT, context.getString(Strings.call_me_body, getPhoneNumber()));
    }
}
