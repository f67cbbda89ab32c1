/*
 * Shows the share code of a circle and lets the user send it. onCreate reads the circle id and
 * onboarding flag, wires the send and done buttons and takes the admin flag from the current
 * member. Each onResume asks CircleCodeManager for the code, and codeCallback stores the
 * hyphenated code and the share message and sets the expiry text. The send button stays dimmed and
 * unclickable until a code has arrived; it then sends shareMessage through a share chooser.
 */
package com.miritec.android.invite.circle_codes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.circlecodes.models.CircleCodeGetResult;
import com.miritec.utils360.TimeUtils;

public class CircleCodeShareActivity extends NewBaseFragmentActivity {

    private boolean isOnboarding;  // new user joining circle
    /**
     * Stays false when there is no current member; it is only reported in analytics.
     */
    private boolean isAdmin;

    private String circleId;
    /**
     * Null until the first successful code result. updateSendButton enables sending only once it
     * is non-empty, and a later error result leaves the earlier value in place.
     */
    private String formattedCode;

    private Button sendButton;
    private TextView doneButton;
    private TextView circleCodeText;
    private TextView expirationText;
    private String shareMessage;

    static public void start(Context context, String circleId, boolean isOnboarding) {
        context.startActivity(createIntent(context, circleId, isOnboarding));
    }

    /** Opens the share screen for the current circle through the map screen. */
    static public void startFromMap(Context activity) {
        Context context = activity;
        String currCircleId = CircleManager.getInstance(context).getActiveCircleId();
        // Starts outside onboarding, through MainMapActivity.startWithIntent rather than directly.
        MainMapActivity.startWithIntent(activity, createIntent(context, currCircleId, false));
    }

    static public Intent createIntent(Context context, String circleId, boolean isOnboarding) {
        Intent intent = new Intent(context, CircleCodeShareActivity.class);
        intent.putExtra("CIRCLE_ID", circleId);
        intent.putExtra("IS_ONBOARDING", isOnboarding);
        return intent;
    }

    @Override
    public int getLayout() {
        return R.layout.circle_code_share_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            circleId = intentExtras.getString("CIRCLE_ID");
            isOnboarding = intentExtras.getBoolean("IS_ONBOARDING");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        sendButton = (Button) findViewById(R.id.btn_send);
        // setOnClickListener makes the button clickable, so updateSendButton must run after it to
        // disable the button while there is no code.
        sendButton.setOnClickListener(shareClickListener);

        doneButton = (TextView) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(doneClickListener);

        expirationText = (TextView) findViewById(R.id.expiration_text);
        circleCodeText = (TextView) findViewById(R.id.circle_code_text);

        String emoji = "\ud83d\udc81";
        TextView codeDetail = (TextView) findViewById(R.id.detail_text);
        codeDetail.setText(emoji + " " + getString(R.string.share_your_code_out_loud_or));

        FamilyMember self = CircleManager.getInstance(this).getCurrentMember();
        if (self != null) {
            isAdmin = self.isAdmin();
        }

        // formattedCode is still null here, so the button starts at half alpha and unclickable.
        updateSendButton();

        Analytics.trackEvent("mapfue-sharecode-view",
            "source", isOnboarding ? "fue" : "pillar",
            "admin", isAdmin
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        CircleCodeManager manager = CircleCodeManager.getInstance(this);
        // The code is requested on every resume, so returning from the share chooser fetches it
        // again and can refresh the code text and the expiry.
        manager.getCode(this, circleId, codeCallback);
    }

    /**
     * expirySeconds is scaled to milliseconds before the current time is subtracted, and the long
     * division then drops partial days. For example, 3.5 days ahead gives 302400000 ms, which is 3
     * days and the plural text. 1.9 days gives 1 and the one-day text, as do 0 and a past expiry.
     */
    private void updateExpiration(long expirySeconds) {
        long diff = (expirySeconds * 1000) - TimeUtils.now();
        long days = Math.round(diff / 86400000L);
        if (days > 1) {
            expirationText.setText(getString(R.string.this_code_will_be_active_for, days));
        } else {
            expirationText.setText(getString(R.string.this_code_will_be_active_for_one_day));
        }
    }

    private void updateSendButton() {
        if (!TextUtils.isEmpty(formattedCode)) {
            sendButton.setClickable(true);
            sendButton.setAlpha(1f);
        } else {
            sendButton.setClickable(false);
            sendButton.setAlpha(0.5f);
        }
    }

    BackgroundTask.BackgroundTaskCallback<CircleCodeGetResult> codeCallback =
            new BackgroundTask.BackgroundTaskCallback<CircleCodeGetResult>() {

        @Override
        public void onBackgroundTaskResult(CircleCodeGetResult result) {
            handleCodeResult(result);
        }

        public void handleCodeResult(CircleCodeGetResult result) {
            // An empty error means success. The hyphen goes at half the code length, rounded down:
            // ABCDEF becomes ABC-DEF, and a seven-character code splits after its third character.
            if (TextUtils.isEmpty(result.error)) {
                circleCodeText.setVisibility(View.VISIBLE);

                StringBuilder builder = new StringBuilder(result.code);
                builder.insert(result.code.length() / 2, '-');
                formattedCode = builder.toString();
                shareMessage = result.message;
                circleCodeText.setText(formattedCode);
                updateExpiration(result.expiry);
                // RESULT_OK is set only when the result reports a newly created code; otherwise
                // the activity result is left as it was.
                if (result.isNewCode) {
                    setResult(RESULT_OK);
                }
            } else {
                // On error, the code text and the previously stored code are left unchanged.
                Toast.makeText(CircleCodeShareActivity.this, result.error, Toast.LENGTH_SHORT).show();
            }

            updateSendButton();
        }

        @Override
        public void onBackgroundTaskError(Exception ex) {
            // Exceptions from the task are only logged, and the screen and send button keep their
            // current state.
            Analytics.trackEvent("mapfue-sharecode-presence", "presence", "create-error");
        }

        @Override
        public void onBackgroundTaskCancelled() {}
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // shareMessage comes from the latest successful result; the button stays disabled
            // until one has arrived.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.youve_been_added_to_our_family_map));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_code_using)));
            Analytics.trackEvent("mapfue-sharecode-action",
                "action", "tap-share",
                "admin", isAdmin
            );
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Done finishes without setting a result itself, so the activity result is RESULT_OK
            // only when codeCallback received a new code.
            Analytics.trackEvent("mapfue-sharecode-action",
                "action", "tap-done",
                "admin", isAdmin
            );
            finish();
        }
    };
}
