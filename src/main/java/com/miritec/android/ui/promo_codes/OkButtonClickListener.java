/*
 * Launches the main map through MainMapActivity.launch, with the success screen as context; the
 * success screen itself is not finished here.
 */
package com.miritec.android.ui.promo_codes;

import android.view.View;

import com.miritec.android.shared.ui.MainMapActivity;

/**
 * "OK" after a redeemed code: back to the map, as the back key does.
 */
class OkButtonClickListener implements View.OnClickListener {
    private final PromoCodeSuccessActivity activity;

    OkButtonClickListener(PromoCodeSuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainMapActivity.launch(activity);
    }
}
