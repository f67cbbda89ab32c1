/*
 * The clickable part of the checkout disclaimer's text; a tap starts the intent from
 * DensityUtils.getTosIntent, launched from the checkout activity.
 */
package com.miritec.android.ui.premium;

import android.text.style.ClickableSpan;
import android.view.View;

import com.miritec.android.shared.utils.DensityUtils;

/** The terms of service in the disclaimer: opens them. */
class TermsOfServiceSpan extends ClickableSpan {
    private final PremiumCheckoutActivity activity;

    TermsOfServiceSpan(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        activity.startActivity(DensityUtils.getTosIntent());
    }
}
