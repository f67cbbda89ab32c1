/*
 * Runs the promo-code redemption screen, from typed code to result. onCreate connects the validate
 * button and the keyboard action to redeemPromoCode through small listener classes.
 * redeemPromoCode checks the code's format and starts a RedeemCodeTask, which calls the premium
 * checkout API for the active circle off the main thread. The task hands back a PromoCodeResult
 * whose message field it has just written. onBackgroundTaskResult passes that to showResult, which
 * either shows the message in a toast or refreshes the session and opens PromoCodeSuccessActivity.
 */
package com.miritec.android.ui.promo_codes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.premium.CheckoutPremium;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ApiException;

import java.util.regex.Pattern;

import org.json.JSONException;

public class PromoCodeEntryActivity extends NewBaseFragmentActivity implements BackgroundTask.BackgroundTaskCallback {
    /**
     * Holds the most recently started redemption so that a second tap while it runs does not send
     * another request.
     */
    private RedeemCodeTask redeemTask;
    EditText promoCodeEditText;

    /**
     * Starts this screen with a slide-left transition; onBackPressed plays the mirrored slide when
     * leaving.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PromoCodeEntryActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.track("promo-codes_premium-screen_redeem-screen_view");
        this.promoCodeEditText = (EditText) findViewById(R.id.promoCodeEditText);
        findViewById(R.id.button_validate).setOnClickListener(new ValidateButtonClickListener(this));
        promoCodeEditText.setOnEditorActionListener(new PromoCodeEditorActionListener(this));
        // Posted on the edit text with a 200 ms delay instead of running at once, so it runs after
        // onCreate has returned.
        promoCodeEditText.postDelayed(new ShowKeyboardRunnable(this), 200L);
    }

    /**
     * Pattern.matches needs the whole text to match: 5 to 8 letters, digits or underscores. For
     * example "ABC12" passes, while "AB1" (too short), "ABCD-12" (hyphen) and "A1B2C3D4E" (nine
     * characters) all fall through to the invalid-code toast.
     */
    final void redeemPromoCode() {
        Analytics.track("promo-codes_premium-screen_redeem-button_click");
        if (Pattern.matches("\\w{5,8}\\b", this.promoCodeEditText.getText())) {
            // Only one redemption runs at a time; a valid tap during a running task is dropped
            // with no toast.
            if (this.redeemTask == null || !this.redeemTask.isRunning()) {
                // The returned task is kept in redeemTask so the running check above sees it on
                // the next tap.
                this.redeemTask = (RedeemCodeTask) new RedeemCodeTask(this, this.promoCodeEditText.getText().toString(), this).execute(new Void[0]);
            }
            return;
        }
        Toast.makeText(this, R.string.promo_code_invalid, Toast.LENGTH_SHORT).show();
    }

    public void showResult(PromoCodeResult result) {
        if (result != PromoCodeResult.PromoCodeSuccess) {
            Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
        } else {
            SessionManager.getInstance(this).refresh();
            PromoCodeSuccessActivity.start(this, result.message);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.promo_code_entry;
    }

    private static class RedeemCodeTask extends BackgroundTask {
        Activity activity;
        String promoCode;

        public RedeemCodeTask(FragmentActivity activity, String promoCode, BackgroundTaskCallback<PromoCodeResult> backgroundTaskListener) {
            super(activity, false, backgroundTaskListener);
            this.promoCode = promoCode;
            this.activity = activity;
        }

        /**
         * Maps the API response to an outcome. An error response gives PromoCodeFailure with the
         * server's error text. A normal response gives PromoCodeSuccess with the "successMessage"
         * string from the data. If that key cannot be read, the JSONException goes to setError and
         * the success constant is still returned with whatever message it held before. An
         * ApiException gives PromoCodeFailure carrying the exception's localized message.
         */
        protected PromoCodeResult redeemCode(Void... params) {
            try {
                CheckoutPremium.Response result = CheckoutPremium.redeemPromoCode(this.activity, CircleManager.getInstance(this.activity).getActiveCircleId(), this.promoCode);
                PromoCodeResult promoResult;
                if (result.hasError) {
                    promoResult = PromoCodeResult.PromoCodeFailure;
                    promoResult.message = result.errorMessage;
                } else {
                    promoResult = PromoCodeResult.PromoCodeSuccess;
                    try {
                        promoResult.message = result.data.getString("successMessage");
                    } catch (JSONException e) {
                        setError(e);
                    }
                }
                return promoResult;
            } catch (ApiException e2) {
                PromoCodeResult.PromoCodeFailure.message = e2.getLocalizedMessage();
                return PromoCodeResult.PromoCodeFailure;
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // Background entry point; it casts the generic parameters and delegates to redeemCode.
            return redeemCode((Void[]) objArr);
        }
    }

    /**
     * Each constant carries a public message that the task writes before returning it, so the text
     * shown is whatever was written last.
     */
    public enum PromoCodeResult {
        PromoCodeSuccess,
        PromoCodeFailure;

        public String message;
    }

    @Override
    public void onBackgroundTaskResult(Object result) {
        // The cast relies on RedeemCodeTask always returning a PromoCodeResult.
        showResult((PromoCodeResult) result);
    }

    @Override
    public void onBackgroundTaskError(Exception e) {
        // Errors reported by the task get a generic toast, not the specific exception text.
        Toast.makeText(this, R.string.plus_generic_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackgroundTaskCancelled() {
    }
}
