/*
 * Shows the confirmation after a promo code has been redeemed. start passes the server's success
 * text as an intent extra, and onCreate puts it into the text view. The text stays empty when the
 * screen was opened without extras. The Up arrow is hidden, and back leads to the main map, not to
 * the entry screen.
 */
package com.miritec.android.ui.promo_codes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

public class PromoCodeSuccessActivity extends NewBaseFragmentActivity {
    public static void start(Activity activity, String message) {
        Intent intent = new Intent(activity, PromoCodeSuccessActivity.class);
        intent.putExtra("EXTRA_PROMO_CODE_SUCCESS_TEXT", message);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back launches MainMapActivity instead of returning to the code
        // entry screen.
        MainMapActivity.launch(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fallback text for when the screen is launched with no extras.
        String successMessage = "";
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            successMessage = getIntent().getExtras().getString("EXTRA_PROMO_CODE_SUCCESS_TEXT");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow is turned off, leaving the OK button and back as the ways out.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        findViewById(R.id.btn_ok_promo_success).setOnClickListener(new OkButtonClickListener(this));
        ((TextView) findViewById(R.id.promo_success_text)).setText(successMessage);
    }

    @Override
    public int getLayout() {
        return R.layout.promo_code_success;
    }
}
