/*
 * Shows a screen that offers free premium in return for sharing the app, and leads the user either
 * to a contact picker or to premium details. onCreate needs an active circle; without one it shows
 * an error toast and closes. Otherwise onCreate builds the texts and a clickable details link
 * whose target depends on whether the circle is already premium. onStart reloads the number of
 * friends shared with from session data each time the screen becomes visible. The contact picker
 * is started for a result, and a result flagging an upgrade closes this screen and reopens the map
 * with a congratulations dialog.
 */
package com.miritec.android.premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.ShareAppData;
import com.miritec.android.first_user_experience.ShareRecommenderActivity;
import com.miritec.android.premium.ui.PremiumFragment;
import com.miritec.android.premium.ui.PremiumUpsellFragment;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;

import java.util.Locale;

public class ShareToPremiumActivity extends NewBaseFragmentActivity {
    private static final String TAG = "ShareToPremium";

    /**
     * Boolean extra key read from the result of the REQ_CODE request; a missing extra counts as
     * false.
     */
    public static final String EXTRA_UPGRADED_TO_PREMIUM = "upgraded_to_premium";

    /**
     * Request code that ties the contact picker's result to its case in onActivityResult.
     */
    private static final int REQ_CODE = 101;

    /**
     * Total shares taken from session data in onStart and reported with the button click event; it
     * stays 0 when no share data is stored.
     */
    private int mSharedWithCount;
    private TextView mFriendsCounter;

    /**
     * Launch the activity on startup, through the main map activity.
     */
    public static void startFromLaunch(Context context){
        MainMapActivity.startWithBackStack(context, ShareToPremiumActivity.class);
    }

    /**
     * Launch the activity from an already existing activity.
     */
    public static void start(Activity activity){
        Intent intent = new Intent(activity, ShareToPremiumActivity.class);
        activity.startActivity(intent);
        // Slides in from the right; onBackPressed plays the mirrored animations when leaving.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public int getLayout() {
        return R.layout.share_to_premium;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Circle activeCircle = CircleManager.getInstance(this).getActiveCircle();
        if (activeCircle == null) {
            Toast.makeText(this, R.string.error_loading_alert, Toast.LENGTH_LONG).show();
            // Calling finish() inside onCreate makes the platform skip onStart, so onStart never
            // reaches the unassigned mFriendsCounter on this path.
            finish();
        } else {
            Analytics.trackEvent("share_app-free_premium-screen-view");

            Locale.getDefault().getLanguage();
            getSupportActionBar().setTitle(R.string.drawer_item_share);

            TextView textView = (TextView) findViewById(R.id.illustration_title);
            textView.setText(R.string.share_life360_to_get_premium_text_title);
            final String share_life360_to_get_premium_text_body = getString(R.string.share_life360_to_get_premium_text_body, 5);

            final TextView textViewBody = (TextView) findViewById(R.id.illustration_description);
            final String viewDetails = getString(R.string.view_details);

            // The text is the body, one space, then the details label; the span below covers only
            // the label.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(share_life360_to_get_premium_text_body);
            spannableStringBuilder.append(' ')
                    .append(viewDetails);

            final int color = getResources().getColor(R.color.grape_primary);
            // The span starts at body length plus one for the space, because the two viewDetails
            // terms cancel, and it ends at the builder's length. For example, a 40-character body
            // and a 12-character label give a span from 41 to 53. On click, it uses the circle
            // object captured in onCreate to choose between premium details and the upsell.
            spannableStringBuilder.setSpan(new CustomSpannableWithLink(color){
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);
                    if (activeCircle.isPremium()) {
                        MainFragmentActivity.start(ShareToPremiumActivity.this, PremiumFragment.class, null);
                    } else {
                        PremiumUpsellFragment.start(ShareToPremiumActivity.this, true);
                    }
                }
            }, share_life360_to_get_premium_text_body.length() + viewDetails.length() - viewDetails.length() + " ".length(), spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            textViewBody.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod passes taps on the ClickableSpan to its onClick; without it the
            // link is drawn but does not respond.
            textViewBody.setMovementMethod(LinkMovementMethod.getInstance());

            mFriendsCounter = (TextView)findViewById(R.id.friends_counter);

            Button selectContactsButton = (Button) findViewById(R.id.select_contacts);
            selectContactsButton.setText(R.string.share_life360_select_contacts);
            selectContactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the count as last loaded in onStart, not a fresh value.
                    Analytics.trackEvent("share_app-free_premium-screen-button_click", "referrals", mSharedWithCount);
                    ShareRecommenderActivity.startForResult(ShareToPremiumActivity.this, REQ_CODE);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading in onStart instead of onCreate refreshes the counter when the user returns from
        // the contact picker.
        ShareAppData data = SessionManager.getInstance(this).getShareAppData();
        // With no stored data, the earlier count is kept.
        if (data != null) {
            mSharedWithCount = data.aTotalSent;
        }

        mFriendsCounter.setText(getResources().getString(R.string.x_friends, mSharedWithCount));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results from any request are ignored before the request code is checked.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQ_CODE:
                if (data == null) {
                    return;
                }

                final boolean upgraded = data.getBooleanExtra(EXTRA_UPGRADED_TO_PREMIUM, false);
                Logger.debug(TAG, "upgradedToPremium: " + upgraded);

                // Only a true flag leaves this screen; a false or missing flag keeps the user here
                // with the counter refreshed on the next onStart.
                if (upgraded) {
                    finish();
                    MainMapActivity.startWithDialog(this, ShareToFreePremiumCongratsDialog.class);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * ClickableSpan that paints its text in the given color. updateDrawState does not call super,
     * so the default link color and underline are not applied. onClick is empty, so the anonymous
     * subclass in onCreate supplies the click behavior.
     */
    private static class CustomSpannableWithLink extends ClickableSpan {

        private int aColor;

        public CustomSpannableWithLink(int color) {
            aColor = color;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(aColor);
        }

        @Override
        public void onClick(View widget) {
        }
    }
}
