/*
 * Shows the purchase offer for a GPS tracking device, with a tappable link in its text, no-thanks
 * and buy buttons, and analytics events on display and on success. It reports 106 until the screen
 * started under request 104 returns any other code, which is then passed back before this screen
 * closes.
 */
package com.miritec.android.ui.gpscheckout;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity2;

public class GpsBuyActivity extends BaseActivity2 {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentLayout(savedInstanceState, Layout.gps_buy_screen);
        // 106 is the result the caller gets if this screen closes before anything else sets one.
        setResult(106);
        findViewById(Ids.no_thanks_btn).setOnClickListener(new NoThanksClickListener(this));
        findViewById(Ids.buy_btn).setOnClickListener(new BuyClickListener(this));

        TextView textView = (TextView) findViewById(Ids.gps_txt);
        String text = "Our palm size GPS tracking device will allow you to track people, pets or things with this app! Full Details";
        SpannableString linkString = new SpannableString(text);
        // Offsets 96 to 108 cover exactly "Full Details": 96 characters come before it and it is
        // 12 long. Any change to the text means these offsets must be recomputed.
        linkString.setSpan(new FullDetailsClickSpan(this), 96, 108, 0);
        linkString.setSpan(new ForegroundColorSpan(Color.BLUE), 96, 108, 0);
        linkString.setSpan(new StyleSpan(Typeface.BOLD), 96, 108, 0);
        // Without LinkMovementMethod the click span would receive no taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(linkString, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.track("zoombak-purchase");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 104) {
            // A result of 106 keeps this screen open; the success event is still tracked after
            // finish, because finish only schedules the close.
            if (resultCode != 106) {
                setResult(resultCode);
                finish();
                Analytics.track("zoombak-purchase-success");
            }
        }
    }
}
