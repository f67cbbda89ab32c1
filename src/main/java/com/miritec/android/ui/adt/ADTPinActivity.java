/*
 * Collects a PIN over four digit cells and returns it to the caller as the activity result.
 * Optional intent extras set the title, a description and a submit button label. Without a label,
 * no button appears and the screen switches to a white background with dark digits. The pinInput
 * field takes the keystrokes through listeners built with this activity, and returnPin hands back
 * the result.
 */
package com.miritec.android.ui.adt;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.utils.KeyboardUtils;

public class ADTPinActivity extends NewBaseFragmentActivity {
    TextView[] digitViews;
    EditText pinInput;
    Button submitButton;

    @Override
    public int getLayout() {
        return R.layout.adt_pin_entry;
    }

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title = intent.getStringExtra("EXTRA_TITLE");
        String description = intent.getStringExtra("EXTRA_DESCRIPTION");
        String buttonLabel = intent.getStringExtra("EXTRA_BUTTON_LABEL");

        if (!TextUtils.isEmpty(title) && (getSupportActionBar() != null)) {
            getSupportActionBar().setTitle(title);
        }

        if (!TextUtils.isEmpty(description)) {
            TextView descriptionView = (TextView) findViewById(R.id.description);
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }

        // The array order matches digit1 through digit4, so index 0 is the first digit.
        digitViews = new TextView[4];
        digitViews[0] = (TextView) findViewById(R.id.digit1);
        digitViews[1] = (TextView) findViewById(R.id.digit2);
        digitViews[2] = (TextView) findViewById(R.id.digit3);
        digitViews[3] = (TextView) findViewById(R.id.digit4);

        // With no label, submitButton is never assigned and stays null.
        if (TextUtils.isEmpty(buttonLabel)) {
            findViewById(R.id.screen).setBackgroundColor(getResources().getColor(R.color.white));
            for (TextView view : digitViews) {
                view.setTextColor(getResources().getColor(R.color.graphite_dark));
            }
        } else {
            submitButton = (Button) findViewById(R.id.button);
            submitButton.setText(buttonLabel);
            submitButton.setVisibility(View.VISIBLE);
            // The button starts disabled, and nothing in this class enables it again.
            submitButton.setEnabled(false);
            submitButton.setOnClickListener(new PinSubmitClickListener(this));
        }

        pinInput = (EditText) findViewById(R.id.pin);
        pinInput.addTextChangedListener(new PinTextWatcher(this));
        pinInput.setOnEditorActionListener(new PinEditorActionListener(this));

        for (TextView view : digitViews) {
            view.setOnClickListener(new PinDigitClickListener(this));
        }

        KeyboardUtils.showKeyboard(pinInput);
    }

    /**
     * The result is set before finish so the caller's onActivityResult receives the PIN under
     * EXTRA_ENTERED_PIN with RESULT_OK. The keyboard is hidden using pinInput's window token
     * first.
     */
    final void returnPin(String pin) {
        KeyboardUtils.hideKeyboard(this, pinInput.getWindowToken());
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_ENTERED_PIN", pin));
        finish();
    }
}
