/*
 * Drives PIN creation through the PIN entry screen. On first creation it launches that screen for
 * result, with the create-PIN title, description and button label. On a successful result it
 * stores the hash of the returned PIN in the session preferences and, unless this is a reset,
 * moves on to home-place setup. It finishes on every result, so a cancel leaves any stored hash as
 * it was. isPin checks a candidate PIN against the stored hash.
 */
package com.miritec.android.ui.adt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.iot.IotSessionManager;

/**
 * Has the user choose the PIN that the security system is disarmed with from the app (kept as its
 * hash), then goes on to choosing the home place; with EXTRA_RESET it only replaces the PIN.
 */
public class ADTCreatePinActivity extends FragmentActivity {
    static final String EXTRA_RESET = "EXTRA_RESET";
    static final String PREF_PIN_HASH = "PREF_ADT_PIN_HASH";
    private static final int REQUEST_PIN = 1;

    /** Whether the PIN is the one chosen. */
    public static boolean isPin(android.content.Context context, String pin) {
        // Returns false when no PIN has been stored, because the hash is then compared with null.
        return DensityUtils.hash(pin).equals(IotSessionManager.getPreferences(context).getString(PREF_PIN_HASH, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the PIN screen started earlier is still open and will
        // deliver its result here.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, ADTPinActivity.class)
                    .putExtra("EXTRA_TITLE", getString(R.string.create_pin))
                    .putExtra("EXTRA_DESCRIPTION", getString(R.string.create_pin_description))
                    .putExtra("EXTRA_BUTTON_LABEL", getString(R.string.next)), REQUEST_PIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PIN && resultCode == RESULT_OK && data != null) {
            IotSessionManager.getPreferences(this).edit()
                    .putString(PREF_PIN_HASH, DensityUtils.hash(data.getStringExtra("EXTRA_ENTERED_PIN"))).apply();
            // On a reset, only the hash is replaced and the screen simply finishes.
            if (!getIntent().getBooleanExtra(EXTRA_RESET, false)) {
                startActivity(new Intent(this, ADTSetupHomePlaceActivity.class));
            }
        }
        finish();
    }
}
