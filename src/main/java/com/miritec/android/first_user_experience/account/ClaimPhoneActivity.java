/*
 * Asks the user to claim a phone number that already belongs to another account. createIntent
 * packs the national number and calling code into extras, and onCreate turns them back into a
 * display string. The claim button returns RESULT_OK.
 */
package com.miritec.android.first_user_experience.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.CountryCodeUtils;

/**
 * "Not you?" on sign-in: the number belongs to another account. The user confirms that the number
 * is theirs (RESULT_OK), so that a new account is made with it, or goes back (RESULT_CANCELED).
 */
public class ClaimPhoneActivity extends NewBaseFragmentActivity {

    public static Intent createIntent(Context context, String nationalNumber, int countryCode) {
        return new Intent(context, ClaimPhoneActivity.class)
                .putExtra("EXTRA_PHONE_NUMBER", nationalNumber)
                .putExtra("EXTRA_COUNTRY_CODE", countryCode);
    }

    @Override
    public int getLayout() {
        return R.layout.claim_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The number is rebuilt as "+<code> <national number>", e.g. code 1 and "5550100" give "+1
        // 5550100". A missing code extra falls back to 1.
        String number = "+" + getIntent().getIntExtra("EXTRA_COUNTRY_CODE", 1) + " " + getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
        ((TextView) findViewById(R.id.claim_phone_text)).setText(getString(R.string.claim_phone_number, CountryCodeUtils.toDisplayString(number)));
        findViewById(R.id.claim_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button sets RESULT_OK; back or any other exit leaves Android's default
                // RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
