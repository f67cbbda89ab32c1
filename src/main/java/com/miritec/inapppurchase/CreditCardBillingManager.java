/*
 * Runs a premium purchase paid by credit card for one circle and tells a CCListener how it ended.
 * purchasePremium checks the form input and starts a CheckoutTask, which sends the card details
 * through PremiumNetworkUtils behind a progress dialog. On success, finishPurchase registers a
 * receiver for the package's feature flags update broadcast and requests a features refresh. The
 * listener hears purchaseCompleted only when that broadcast arrives. The hosting activity must
 * forward its resume, pause and back events to the three handler methods, so the receiver is
 * dropped while paused and set up again on return.
 */
package com.miritec.inapppurchase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.Logger;
import com.miritec.inapppurchase.CheckoutPremium.CreditCardPurchaseInfo;
import com.miritec.inapppurchase.network.PremiumNetworkUtils;

public class CreditCardBillingManager {
    private final String LOG_TAG = "CreditCardBillingManager";

    private CheckoutTask checkoutTask;
    /**
     * Set once a checkout succeeds and never cleared here; the handlers use it to choose between
     * completing and cancelling.
     */
    private boolean isPurchased = false;
    /**
     * Non-null only while waiting for the feature flags broadcast; the receiver and onPauseHandler
     * both null it after unregistering, so it is not unregistered twice.
     */
    private BroadcastReceiver onPurchaseCompletedReceiver;
    
    private String activeCircleId;
    private Activity activity;
    
    private boolean isMonthly;
    
    private CreditCardPurchaseInfo creditCardPurchaseInfo;
    
    private CCListener ccListener;

    public CreditCardBillingManager(Activity activity, String circleId, 
            CreditCardPurchaseInfo purchaseInfo) {
        this.activity = activity;
        this.activeCircleId = circleId;
        this.creditCardPurchaseInfo = purchaseInfo;
        checkoutTask = new CheckoutTask();
    }
    
    public void setCCListener(CCListener listener) {
        ccListener = listener;
    }
    
    public void onResumeHandler() {
        // A broadcast missed while paused is made up for by registering again and requesting
        // another features update.
        if (isPurchased) {
            finishPurchase();
        }
    }
    
    public void onPauseHandler() {
        if (onPurchaseCompletedReceiver != null) {
            activity.unregisterReceiver(onPurchaseCompletedReceiver);
            onPurchaseCompletedReceiver = null;       
        } 
    }
    
    /**
     * Returns true when a completed purchase is being finalized; otherwise it tells the listener
     * the purchase was cancelled and returns false.
     */
    public boolean onBackPressedHandler() {
        boolean isFinishing = false;
        if(isPurchased) {
            finishPurchase();
            isFinishing = true;
        } else {
            if (ccListener != null) {
                ccListener.purchaseCancelled();
            }
            isFinishing = false;
        }
        return isFinishing;
    }

    /**
     * Validates the input fields gathered from the UI and starts the checkout
     * 
     * @param billingName
     * @param expirationMonth
     * @param expirationYear
     * @param creditCardNumber
     * @param isMonthly
     */
    public void purchasePremium(String billingName, String expirationMonth, String expirationYear,
                                          String creditCardNumber, boolean isMonthly) {
        this.isMonthly = isMonthly;
        // The checks run in order: name, card number, expiration. The first failure sets the only
        // message shown, and no checkout starts.
        String errorMessage = "";

        if (TextUtils.isEmpty(billingName)) {
            errorMessage = activity.getResources().getString(R.string.premium_checkout_required_name);
        }
        else if (TextUtils.isEmpty(creditCardNumber)
                || !PremiumUtils.validCreditCardNumber(creditCardNumber)) {
            errorMessage = activity.getResources().getString(R.string.premium_checkout_required_valid_card_number);
        }
        else if (TextUtils.isEmpty(expirationMonth) && TextUtils.isEmpty(expirationYear)) {
            errorMessage = activity.getResources().getString(R.string.premium_checkout_required_valid_expiration_date);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            BatteryUtils.makeToast(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
        else {
            // An AsyncTask runs only once, so only a PENDING task is started; taps while a
            // checkout runs are ignored, and onComplete installs a fresh task for the next try.
            if (checkoutTask.getStatus() == AsyncTask.Status.PENDING) {
                String productId = "";
                if (isMonthly) {
                    productId = "month";
                    EventTracker.trackEvent(activity, "premium-notinapp-monthly");
                } else {
                    productId = "year";
                    EventTracker.trackEvent(activity, "premium-notinapp-annually");
                }

                // The argument order must match the indexes read in doInBackground: name, month,
                // year, number, plan, sku.
                checkoutTask.execute(billingName, expirationMonth, expirationYear,
                        creditCardNumber, productId, creditCardPurchaseInfo.getSkuId());
            }
        }
    }

    /**
     * Requests a features update and notifies the listener once the feature flags are updated
     */
    private void finishPurchase() {
        onPurchaseCompletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent arg1) {
                // Checks the action suffix that the filter below also uses after the package name.
                if (arg1.getAction().endsWith(".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED")) {
                    if (ccListener != null) {
                        ccListener.purchaseCompleted();
                    }
                    // Unregistered on the first matching broadcast, so purchaseCompleted fires
                    // once per registration.
                    activity.unregisterReceiver(onPurchaseCompletedReceiver);
                    onPurchaseCompletedReceiver = null;
                }

            }
        };

        activity.registerReceiver(onPurchaseCompletedReceiver, 
                new IntentFilter(activity.getPackageName() + ".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"));
        
        // Requested only after registering, so a flags update broadcast that follows is not
        // missed.
        Features.update(activity, true);
    }

    /**
     * The AsyncTask that is responsible for sending the purchase request to the server.
     * ProgressDialog will display while the request is in progress.
     */
    private class CheckoutTask extends DepreciatedProgressAsyncTask<String, Void, Exception> {
        public CheckoutTask() {
            super(activity, R.string.purchasing_in_progress);
        }

        @Override
        protected Exception doInBackground(String... params) {
            CreditCardInfo ccInfo = new CreditCardInfo();
            ccInfo.billing_name = params[0];
            ccInfo.card_exp_month = params[1];
            ccInfo.card_exp_year = params[2];
            ccInfo.card_number = params[3];
            ccInfo.plan_type = params[4];
            ccInfo.sku_id = params[5];
            Exception result = null;
            // Any exception, not only network errors, becomes the task result; null means success.
            try {
                PremiumNetworkUtils.creditCardPurchase(activity, ccInfo, activeCircleId);
            } catch (Exception e) {
                // callback handles error
                result = e;
                Logger.error(LOG_TAG, "Couldn't send checkout info", e);
            }
            return result;
        }

        @Override
        protected void onComplete(Exception exception) {
            if (exception == null) {
                isPurchased = true;
            }

            // While the activity is finishing, no events, toast or feature refresh happen, though
            // isPurchased is still set.
            if (!activity.isFinishing()) {
                if (isPurchased) {
                    EventTracker.trackEvent(activity, "premium-new-confirm");
                    EventTracker.trackEvent(activity, "premium-notinapp-success", "sku_id",
                            creditCardPurchaseInfo.getSkuId(),
                            "package", isMonthly ? "month" : "year");
                    finishPurchase();
                }
                else {
                    EventTracker.trackEvent(activity, "premium-notinapp-fail");
                    // The exception text is shown when present; an empty or null message falls
                    // back to the generic server failure string.
                    String errorText = exception.getMessage();
                    if (TextUtils.isEmpty(errorText)) {
                        errorText = activity.getString(R.string.server_fail);
                    }
                    BatteryUtils.makeToast(activity, errorText, Toast.LENGTH_LONG).show();
                }
            }

            // A new task is made after every checkout, successful or not, so purchasePremium can
            // start again.
            checkoutTask = new CheckoutTask();
        }
    }
    
    /**
     * purchaseCancelled comes from onBackPressedHandler, and purchaseCompleted comes from the
     * feature flags receiver.
     */
    public interface CCListener {
        public void purchaseCancelled();
        public void purchaseCompleted();
    }
}
