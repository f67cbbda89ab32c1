/*
 * Shows the checkout success screen and attaches a listener to its continue button; it sets no
 * result of its own.
 */
package com.miritec.android.ui.gpscheckout;

import android.os.Bundle;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.ui.BaseActivity2;

public class GpsCheckoutSuccessActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentLayout(savedInstanceState, Layout.checkout_success_screen);
        findViewById(Ids.continue_btn).setOnClickListener(new SuccessContinueClickListener(this));
    }
}
