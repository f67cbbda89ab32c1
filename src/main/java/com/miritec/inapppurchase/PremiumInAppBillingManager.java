/*
 * Runs a premium subscription purchase for one circle. It binds to the Google Play In-App Billing
 * service and fetches the premium status from the API, filling that status with Play prices. It
 * then starts the Play buy flow, a no-commitment API purchase or a credit card handoff, and has
 * the server check the purchase token through VerifyPurchaseTask. Checkout may be requested before
 * the billing service or the status is ready; isCheckoutPending records this, and
 * onServiceConnected, the status callback and onResumeHandler call startCheckout again once their
 * part is ready. Checkout flags are guarded by the static sCheckoutLock, so instances share it.
 * Callers set the activity and circle before init, forward onActivityResult, onResume and onPause,
 * and get outcomes through IABListener.
 */
package com.miritec.inapppurchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.InAppBillingPurchaseData;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.premium.PremiumInAppBillingManager.PremiumTier;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.Logger;
import com.miritec.inapppurchase.network.Life360Platform;
import com.miritec.inapppurchase.network.PremiumNetworkUtils;
import com.miritec.model_store.base.localstore.CircleEntity;
import com.miritec.model_store.base.localstore.MemberEntity;

import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below are mutable flags that UI callbacks, the billing service callback and the
 * verification task all read and write, so a change to one path means checking every other path
 * that reads the same flag.
 */
public class PremiumInAppBillingManager {

    //region constants and member variables

    public static final String PREMIUM_RESPONSE_KEY = "premium_status";
    /**
     * Preferences key for a string set of Gson-serialized InAppCheckoutCredentials whose server
     * verification ran out of retries; init replays the entries that belong to the current circle
     * and keeps the rest.
     */
    public static final String PREMIUM_PURCHASE_FAILURE_KEY = "premium_failure";
    /**
     * Private preferences file that holds both the cached premium status JSON and the set of
     * failed verifications.
     */
    public static final String FILE_PREMIUM_STATUS_RESPONSE = "com.miritec.android.premium.premium_status_data";
    /**
     * Number of attempts VerifyPurchaseTask makes when validation throws something other than
     * ApiException or JSONException.
     */
    private static final int MAX_VALIDATION_RETRIES = 3;

    // This data does not change without an app update
    private static final String PRODUCT_TYPE = PremiumStatus.ProductType.SUBS.toString();

    // Do not allow more than one instance to use Checkout at a time.
    private static final Object sCheckoutLock = new Object();
    /**
     * Plan chosen by the caller; startCheckout and onActivityResultHandler read it to pick the
     * monthly or yearly product id, so it should stay the same while a Play checkout is open.
     */
    private CheckoutPremium.PlanType mPlanType = CheckoutPremium.PlanType.MONTH;
    /**
     * Set by either service connection and cleared on disconnect; startCheckout treats null as not
     * ready and waits, while updatePremiumStatusResponse falls back to API prices.
     */
    private IInAppBillingService billingService;
    /**
     * Assigned only when getPremiumStatus receives a non-null status; getSkuId and startCheckout
     * treat null as not yet loaded.
     */
    private PremiumStatus premiumStatus;
    private List<MemberEntity> circleMembers;
    private boolean isInAppBillingSupported = false;
    /**
     * Counts how often the user chose Google Play in the retry dialog; at exactly 1 the dialog
     * switches to the try-again wording with yes and no buttons.
     */
    private int numRetries = 0;
    private ProgressDialog checkoutPendingDialog;
    private AlertDialog retryDialog;
    /**
     * Sent as developer payload in every buy intent and matched against the payload returned in
     * onActivityResultHandler. It is also compared with the owner id of an existing subscription
     * to tell whether this user is the one who bought it.
     */
    private String payload;
    /**
     * True while a status request is in flight; getSkuId returns null during that time and
     * getPremiumStatus refuses to start a second request.
     */
    private boolean premiumStatusPending = false;
    protected final String LOG_TAG = PremiumInAppBillingManager.class.getSimpleName();

    // Set while an in-app checkout transaction is in progress.
    private boolean isInAppCheckoutInProgress = false;
    /**
     * Set when checkout was asked for before the billing service or premium status was ready; it
     * is the signal that makes the service connection, the status callback and onResumeHandler
     * call startCheckout again.
     */
    private boolean isCheckoutPending = false;
    /**
     * Set when onPauseHandler dismisses an open retry dialog, so that onResumeHandler shows it
     * again instead of restarting checkout.
     */
    private boolean shouldResumeRetryDialog;
    /**
     * Lets the failure dialog's dismiss listener, which runs after the OK click, tell a credit
     * card handoff apart from a plain dismissal that must report a cancellation.
     */
    private boolean isStartCC = false;
    /**
     * Lets the no-trial dialog's dismiss listener tell a confirmed purchase apart from a dismissal
     * that must report a cancellation.
     */
    private boolean isContinuePayment;
    /**
     * Product ids chosen even though every matching product appeared among previous purchases, so
     * no free trial applies; startCheckout asks for confirmation before buying one. Entries are
     * only ever added.
     */
    private HashSet<String> noTrialProducts = new HashSet<>();
    /**
     * Set once the user confirms the no-trial warning, so the re-entered startCheckout skips the
     * warning; the next checkout that needs no warning clears it again.
     */
    private boolean isNoTrialPurchase = false;
    /**
     * Purchase outcome flags. premiumPurchased means a purchase reached verification, even when
     * verification failed; validationSucceeded means the server accepted it; alreadyPurchasedError
     * means the server reported it as already bought. onResumeHandler and startCheckout branch on
     * these to show the right dialog again.
     */
    private boolean validationSucceeded = false;
    private boolean alreadyPurchasedError = false;
    private boolean premiumPurchased = false;
    private AlertDialog inAppValidationFailedDialog;
    private AlertDialog verifyFailedDialog;
    private BroadcastReceiver onSuccessDialogReceiver;
    /**
     * True after init starts replaying a stored failed verification for this circle; until that
     * task completes, startCheckout shows the verification failure dialog instead of buying.
     */
    private boolean isVerifyFailedPurchase;
    private VerifyPurchaseTask verifyPurchaseTask;
    /**
     * Set by the Google Play button of the retry dialog so that the dismiss listener, which fires
     * after the click, does not also start the credit card flow.
     */
    private boolean userSelectedRetry;
    private PremiumTier premiumTier;
    private CircleEntity circle;
    private IABListener iabListener;

    //endregion

    //region initialization

    public PremiumInAppBillingManager(String payload) {
        this.payload = payload;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be set before init, startCheckout and any VerifyPurchaseTask run, since each reads the
     * circle id.
     */
    public void setCircle(CircleEntity circle) {this.circle = circle;}

    /**
     * Read only to find the original purchaser's first name when someone else owns the circle's
     * subscription.
     */
    public void setCircleMembers(List<MemberEntity> circleMembers) {this.circleMembers = circleMembers;}

    public void setIABListener(IABListener iabListener) {this.iabListener = iabListener;}

    /**
     * Used for binding, preferences, dialogs and broadcasts; setActivity has to be called before
     * init, initForCache or startCheckout.
     */
    private Activity activity;

    public void setPlanType(CheckoutPremium.PlanType planType) {
        this.mPlanType = planType;
    }

    public void setPremiumTier(PremiumTier premiumTier) {
        this.premiumTier = premiumTier;
    }

    private PremiumTier getPremiumTier() {
        return premiumTier;
    }

    private String getSkuId() {
        // Returns null until a status has been loaded and while a refresh is pending, so callers
        // never read a SKU from a status that is being replaced; callers pass that null on
        // unchanged.
        if (premiumStatus == null || premiumStatusPending) {
            return null;
        }
        return premiumStatus.getSkuIdForPremiumTier(premiumTier);
    }

    public void init() {
        // Binding is asynchronous; billingService stays null until onServiceConnected runs, which
        // is why a checkout may have to wait.
        activity.bindService(PremiumStatus.getServiceIntent(), billingServiceConnection, Context.BIND_AUTO_CREATE);

        SharedPreferences sharedPreferences = activity.getSharedPreferences(FILE_PREMIUM_STATUS_RESPONSE,
                                                                            Context.MODE_PRIVATE);

        // Replays purchases whose verification failed after all retries in an earlier session, and
        // writes entries for other circles back untouched. For example, a set with one entry for
        // this circle and one for another circle starts one VerifyPurchaseTask and leaves only the
        // other entry stored; with no entries left the key is removed.
        Set<String> purchasesFailure = sharedPreferences.getStringSet(PREMIUM_PURCHASE_FAILURE_KEY, null);

        if (purchasesFailure != null) {
            Set<String> newPurchasesFailure = new HashSet<>();
            for (String rawPurchaseInfo : purchasesFailure) {
                CheckoutPremium.InAppCheckoutCredentials credentials = new Gson().fromJson(rawPurchaseInfo, CheckoutPremium.InAppCheckoutCredentials.class);
                // Only the current circle's purchases are verified here, which is why setCircle
                // must come before init.
                if (credentials.getCircleId().equals(circle.getId().toString())) {
                    // Each matching entry starts its own task; the verifyPurchaseTask field ends
                    // up referring to the last one started.
                    isVerifyFailedPurchase = true;
                    verifyPurchaseTask = new VerifyPurchaseTask(activity,
                            CheckoutPremium.PlanType.valueOf(credentials.getPlanType().toUpperCase()),
                            credentials.getProductId(),
                            credentials.getSkuId(),
                            credentials.getPurchaseToken());
                    verifyPurchaseTask.execute();
                } else {
                    newPurchasesFailure.add(rawPurchaseInfo);
                }
            }
            if (newPurchasesFailure.isEmpty()) {
                sharedPreferences.edit().remove(PREMIUM_PURCHASE_FAILURE_KEY).apply();
            } else {
                sharedPreferences.edit().putStringSet(PREMIUM_PURCHASE_FAILURE_KEY, newPurchasesFailure).apply();
            }
        }

        // The status fetch starts while the binding is still pending; the two may finish in either
        // order, and each completion calls startCheckout if a checkout is waiting.
        getPremiumStatus();
    }

    /**
     * Separate connection used only by initForCache: it refreshes prices and the cached status
     * JSON, then unbinds itself, and it leaves the checkout flags alone.
     */
    private ServiceConnection serviceConnectionForCache = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            getPremiumStatusForCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    /**
     * The local premiumStatus hides the field of the same name: this path writes only to
     * preferences and does not set the field or call the listener.
     */
    private void getPremiumStatusForCache() {
        PremiumStatus premiumStatus = new PremiumStatus();

        premiumStatus.getFromApi(activity, new PremiumStatus.Listener() {

            @Override
            public void premiumStatusReceived(PremiumStatus pms) {
                // Prices are filled in before the status is serialized, so the cached JSON carries
                // the Play or API prices.
                updatePremiumStatusResponse(pms);

                String responseJson = new Gson().toJson(pms);
                if (activity != null) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(FILE_PREMIUM_STATUS_RESPONSE,
                                                                                        Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString(PREMIUM_RESPONSE_KEY, responseJson).apply();
                    // The cache connection is released only in this callback, after the cache has
                    // been written.
                    activity.unbindService(serviceConnectionForCache);
                }
            }
        });
    }

    public void initForCache() {
        activity.bindService(PremiumStatus.getServiceIntent(), serviceConnectionForCache, Context.BIND_AUTO_CREATE);
    }

    /**
     * Releases only the checkout connection; the billingService check skips the unbind when no
     * service has connected yet.
     */
    public void destroy() {
        if (billingService != null) {
            activity.unbindService(billingServiceConnection);
        }
    }

    //endregion

    //region activity lifecycle

    public void onActivityResultHandler(int requestCode, int resultCode, Intent data) {

        // 9876 is the request code that startCheckout passes to startIntentSenderForResult;
        // results with any other code are left to other handlers.
        if (requestCode != 9876) {
            return;
        }

        synchronized (sCheckoutLock) {

            // A result that arrives with no checkout in progress, or without data, is dropped and
            // only clears the flag.
            if (!isInAppCheckoutInProgress || data == null) {
                isInAppCheckoutInProgress = false;
                return;
            }

            // RESPONSE_CODE and INAPP_PURCHASE_DATA are extras of the Play billing purchase
            // result; when the purchase JSON is missing, Gson yields a null purchase.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            InAppBillingPurchaseData purchase = new Gson().fromJson(purchaseData, InAppBillingPurchaseData.class);

            if (responseCode == 0) { // 0: Success!
                // The returned developer payload must equal this manager's payload before the
                // token goes to the server; isInAppCheckoutInProgress stays true until the task's
                // onComplete clears it.
                if (purchase != null && TextUtils.equals(purchase.getDeveloperPayload(), payload)) {
                    verifyPurchaseTask = new VerifyPurchaseTask(activity,
                            mPlanType,
                            getProductId(mPlanType, premiumStatus),
                            getSkuId(),
                            purchase.getPurchaseToken());
                    verifyPurchaseTask.execute();
                } else {
                    EventTracker.trackEvent(activity, "inappbilling-unavailable-null-response");
                    isInAppCheckoutInProgress = false;
                    if (iabListener != null) {
                        iabListener.purchaseCancelled();
                    }
                    AlertDialog nullResponse = PremiumDialogUtils.getIapNullResponseDialog(activity);
                    nullResponse.show();
                }
            } else if (responseCode == 1) { // 1: User cancelled
                isInAppCheckoutInProgress = false;
                if (iabListener != null) {
                    iabListener.purchaseCancelled();
                }
            } else {
                // Any other response code is treated as an error, and the dialog shown here leads
                // to credit card checkout when the user taps OK.
                EventTracker.trackEvent(activity, "inappbilling-unavailable-unknown-error");
                isInAppCheckoutInProgress = false;
                showInAppBillingFailureDialog();
            }
        }
    }

    public void onResumeHandler() {
        // While Play's purchase screen or verification is still running, a resume must not restart
        // anything.
        if (isInAppCheckoutInProgress) {
            return;
        }
        // After a purchase, the dialog that matches the stored outcome is shown again, because
        // onPauseHandler may have removed the receiver. On success this registers a fresh receiver
        // and asks for another feature flag update.
        if (premiumPurchased) {
            if (validationSucceeded) {
                if ((verifyFailedDialog != null ) && verifyFailedDialog.isShowing()) {
                    verifyFailedDialog.dismiss();
                }
                showSuccessDialog();
            } else if (alreadyPurchasedError) {
                showValidationFailureDialog();
            } else {
                showVerificationFailureDialog();
            }
        } else {
            synchronized (sCheckoutLock) {
                if (isCheckoutPending) {
                    // A retry dialog hidden by onPauseHandler is restored once; otherwise a
                    // pending checkout is tried again.
                    if (shouldResumeRetryDialog) {
                        retryDialog.show();
                        shouldResumeRetryDialog = false;
                    } else {
                        EventTracker.trackEvent(activity, "premium-start-checkout", "premium-method-name", "onResumeHandler");
                        startCheckout();
                    }
                }
            }
        }
    }

    public void onPauseHandler() {
        // Unregisters the success receiver while paused; if the purchase had succeeded,
        // onResumeHandler registers a new one through showSuccessDialog.
        if (onSuccessDialogReceiver != null) {
            activity.unregisterReceiver(onSuccessDialogReceiver);
            onSuccessDialogReceiver = null;
        }
        if ((retryDialog != null) && retryDialog.isShowing()) {
            retryDialog.dismiss();
            shouldResumeRetryDialog = true;
        }
        hideCheckoutPendingDialog();
    }

    //endregion

    //region premiumStatusManagement

    private void getPremiumStatus() {
        // No request is made when offline; a waiting checkout then stays pending until
        // startCheckout or getPremiumStatus is called again.
        if (!BatteryUtils.isConnected(activity)) {
            return;
        }

        // The check and the set happen under the lock, so concurrent callers start at most one
        // request.
        synchronized (sCheckoutLock) {
            if (premiumStatusPending) {
                // Already waiting for the premium status to be retrieved
                return;
            }
            premiumStatusPending = true;
        }

        PremiumStatus mPremiumStatus = new PremiumStatus();
        mPremiumStatus.getFromApi(activity, new PremiumStatus.Listener() {

            @Override
            public void premiumStatusReceived(PremiumStatus ps) {
                synchronized (sCheckoutLock) {
                    // Prices are filled in before the null check; updatePremiumStatusResponse
                    // returns at once for a null status.
                    updatePremiumStatusResponse(ps);

                    premiumStatusPending = false;

                    // Failure - something was wrong in the premium status response
                    if (ps == null) {
                        if (activity != null) {
                            if (iabListener != null) {
                                iabListener.purchaseCancelled();
                            }
                            BatteryUtils.makeToast(activity, activity.getString(R.string.failed_communication),
                                    Toast.LENGTH_LONG).show();
                        }
                        hideCheckoutPendingDialog();
                        return;
                    }

                    premiumStatus = ps;

                    //when we succeed, update the cache
                    String responseJson = new Gson().toJson(ps);
                    if (activity != null) {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences(FILE_PREMIUM_STATUS_RESPONSE,
                                                                                            Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString(PREMIUM_RESPONSE_KEY, responseJson).apply();
                    }
                    if (iabListener != null) {
                        // The listener gets the status only after its prices are filled in and it
                        // has been cached.
                        iabListener.premiumStatusUpdated(ps);
                    }

                    // Completes a checkout that was waiting for this status; startCheckout keeps
                    // waiting if the billing service is not bound yet.
                    if (isCheckoutPending) {
                        if (!activity.isFinishing()) {
                            EventTracker.trackEvent(activity, "premium-start-checkout", "premium-method-name", "premiumStatusReceived");
                            startCheckout();
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes product ids and prices into the given status in place, one package at a time. For
     * each package it looks for Play products the user does not currently own, and prefers ones
     * never bought before so a free trial can apply. When Play gives no monthly match, it uses the
     * API prices with numbered ids instead. A null status or one with no packages is left
     * unchanged.
     */
    private void updatePremiumStatusResponse(PremiumStatus mPremiumStatus) {
        //region SKIP IF INVALID PREMIUM STATUS

        ArrayList<PremiumStatus.Package> mPackages = (mPremiumStatus != null) ? mPremiumStatus.getPackages() : null;

        // Skip if grabbing the premium status failed somehow
        if ((mPremiumStatus == null) || (mPackages == null) || (mPackages.isEmpty())) {
            return;
        }

        //endregion

        //region POPULATE PRICE DETAILS

        int fakeProductId_index = 0;

        // fakeProductId_index carries across packages, so the numbered ids are unique within the
        // status: the first package that needs them gets monthly 1 and yearly 2, the second gets 3
        // and 4.
        for (PremiumStatus.Package pack : mPackages) {
            if (pack == null) {
                continue;
            }

            // Find the Package SKU and convert it to a Premium Tier
            String sku = pack.getSkuId();

            // A package without a usable tier string gets TIER_1 when its SKU is 2 or 3, and
            // TIER_2 otherwise.
            PremiumTier tier = PremiumUtils.tierFromString(pack.getTier());
            // Without a tier in the package, derive it from the SKU
            if (tier == null) {
                if (TextUtils.equals(sku, "2") || TextUtils.equals(sku, "3")) {
                    tier = PremiumTier.TIER_1;
                } else {
                    tier = PremiumTier.TIER_2;
                }
            }

            String monthlyProdId = null;
            String yearlyProdId = null;
            String monthlyProdPrice = null;
            String yearlyProdPrice = null;

            // If there is a billing service, grab prices from Google Play Billing
            // Services. Otherwise grab them from the API response.
            if (billingService != null) {
                //List to hold all previously purchased product ids from this user. Used in later logic.
                ArrayList<String> ownedProductIds = new ArrayList<>();
                // Pages through the user's current subscriptions with the continuation token until
                // no token comes back; a remote error, a null bundle or a non-zero response stops
                // paging with whatever was collected.
                String continuationToken = null;
                //Do-while loop to cycle through the entire list of previous purchases. Adds them all to the list.
                do {
                    Bundle ownedItems = null;
                    try {
                        ownedItems = billingService.getPurchases(3, getPackageName(), PRODUCT_TYPE, continuationToken);
                    } catch (RemoteException e) {
                        Logger.error(LOG_TAG, "RemoteException", e);
                    }
                    if ((ownedItems == null) || (ownedItems.getInt("RESPONSE_CODE") != 0)) {
                        break;
                    }
                    ArrayList<String> skuList = ownedItems.getStringArrayList(
                            "INAPP_PURCHASE_ITEM_LIST");
                    if ((skuList == null) || (skuList.isEmpty())) {
                        Logger.debug(LOG_TAG, "No previously purchased Product IDs");
                    } else {
                        //Logging all the previously purchased product IDs for debugging.
                        for (String s : skuList) {
                            Logger.debug(LOG_TAG, "Purchased ID: " + s);
                        }
                        ownedProductIds.addAll(skuList);
                    }
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                } while (continuationToken != null);

                // Load all product IDs (Monthly and Yearly) into the tempBundle for later call.
                Bundle tempBundle = new Bundle();
                // The candidates are all of the package's monthly and then yearly product ids,
                // minus any the user owns now, so getSkuDetails returns only products that can
                // still be bought.
                ArrayList<String> skuList = new ArrayList<>();
                if (pack.getProductIdsMonthly() != null) {
                    skuList.addAll(pack.getProductIdsMonthly());
                }
                if (pack.getProductIdsYearly() != null) {
                    skuList.addAll(pack.getProductIdsYearly());
                }
                //Remove all potential product IDs that are already purchased so they are not returned in the getSkuDetails Bundle
                skuList.removeAll(ownedProductIds);
                tempBundle.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = null;
                try {
                    skuDetails = billingService.getSkuDetails(3, getPackageName(), PRODUCT_TYPE, tempBundle);
                } catch (RemoteException e) {
                    Logger.error(LOG_TAG, "RemoteException", e);
                }

                //Pull out previous purchased skus and place them into hash set, if any exist
                HashSet<String> previousSkuSet = new HashSet<>();
                // Product ids of the status's previous purchases; these can still be bought but
                // are taken to carry no trial.
                if (mPremiumStatus.getPrevious() != null) {
                    for (PremiumStatus.Previous previous : mPremiumStatus.getPrevious()) {
                        previousSkuSet.add(previous.getProductId());
                    }
                }

                if ((skuDetails != null) && (skuDetails.getInt("RESPONSE_CODE") == 0)) {
                    // Each DETAILS_LIST entry is a JSON object; monthProdDetail receives its
                    // productId and yearProdDetail its price, whichever plan the entry matches.
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    String monthKey = null;
                    String yearKey = null;
                    String monthProdDetail;
                    String yearProdDetail;
                    for (String thisResponse : responseList) {
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            monthProdDetail = object.getString("productId");
                            yearProdDetail = object.getString("price");
                            Logger.debug(LOG_TAG, "Product Detail: " + thisResponse +
                                    ", Product ID: " + monthProdDetail + ", Price: " +
                                    yearProdDetail);

                            //If the productId is in the monthly list and we aren't already monitoring it...
                            if ((monthlyProdId == null) && pack.getProductIdsMonthly().contains(monthProdDetail)) {
                                //Product set to monthly list, add to null checking vars
                                monthKey = monthProdDetail;
                                // A monthly match records its key and price even when it was
                                // bought before, and later monthly matches overwrite them until an
                                // unused one is found. Example: with monthly list A and B, A
                                // bought before and B not, A sets monthKey to A, then B sets both
                                // monthKey and monthlyProdId to B.
                                monthlyProdPrice = yearProdDetail;
                                //If the product is NOT in the previous purchases list, add it to the map of monthly free trial products.
                                if (!previousSkuSet.contains(monthKey)) {
                                    monthlyProdId = monthKey;
                                    monthlyProdPrice = yearProdDetail;
                                }

                            //Else, if the product isn't it the monthly is in the yearly list and we aren't alredy monitoring it
                            } else if ((yearlyProdId == null) && pack.getProductIdsYearly().contains
                                    (monthProdDetail)) {
                                // Yearly matches follow the same rules; an entry is tested against
                                // the yearly list only when the monthly branch was not taken.
                                yearKey = monthProdDetail;
                                yearlyProdPrice = yearProdDetail;
                                //If the product is NOT in the previous purchases list, add it to the map of yearly free trial products.
                                if (!previousSkuSet.contains(yearKey)) {
                                    yearlyProdId = yearKey;
                                    yearlyProdPrice = yearProdDetail;
                                }
                            }
                        } catch (JSONException e) {
                            Logger.error(LOG_TAG, "JSONException", e);
                        }
                        // Stops once both plans have an unused product; a JSON error skips only
                        // the entry that caused it.
                        if ((monthlyProdId != null) && (yearlyProdId != null)) {
                            //We've covered the yearly and monthly products at this point, so we break the for loop
                            break;
                        }
                    }
                    //If every product was purchased before, use it anyway and remember that no trial is left for it,
                    //so that the user is alerted when purchasing
                    if ((monthlyProdId == null) && (monthKey != null)) {
                        // Falls back to the last matching product that was bought before and
                        // records that it has no trial left, which startCheckout turns into a
                        // confirmation prompt.
                        noTrialProducts.add(monthKey);
                        monthlyProdId = monthKey;
                    }

                    if ((yearlyProdId == null) && (yearKey != null)) {
                        noTrialProducts.add(yearKey);
                        yearlyProdId = yearKey;
                    }
                }
                // Marks prices as coming from Play; the fallback branch resets this for a package,
                // and since the flag belongs to the whole status, the last package processed
                // decides its final value.
                mPremiumStatus.setPlayPrices(true);
            }

            //If there is a monthly product and price-- if there isn't then the procedure for retrieving the products from the Google Play
            //has most likely failed--sets it to the API for recovery.
            if ((monthlyProdId != null) && (monthlyProdPrice != null)) {
                // Play data is used only when both a monthly id and a monthly price were found;
                // the yearly id and price are passed as found and may be null.
                mPremiumStatus.initMonthlyProductId(tier, monthlyProdId, monthlyProdPrice);
                mPremiumStatus.initYearlyProductId(tier, yearlyProdId, yearlyProdPrice);
            } else {
                // Failed to get data from the Play store, use the data from the API
                monthlyProdPrice = pack.getPriceMonthly();
                yearlyProdPrice = pack.getPriceYearly();
                mPremiumStatus.setPlayPrices(false);
                fakeProductId_index++;
                mPremiumStatus.initMonthlyProductId(tier, "" + fakeProductId_index, monthlyProdPrice);
                fakeProductId_index++;
                mPremiumStatus.initYearlyProductId(tier, "" + fakeProductId_index, yearlyProdPrice);

            }
        }

        //endregion
    }

    //endregion

    //region iab

    private ServiceConnection billingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (sCheckoutLock) {
                // Set the Billing Service
                billingService = IInAppBillingService.Stub.asInterface(service);

                // Test for In-App Billing support
                try {
                    // Checks subscription support under billing API version 3; a RemoteException
                    // counts as unsupported, which later sends startCheckout to the retry dialog.
                    int response = billingService.isBillingSupported(
                            3,
                            getPackageName(),
                            PRODUCT_TYPE
                    );
                    isInAppBillingSupported = (response == 0);
                } catch (RemoteException e) {
                    Logger.error(LOG_TAG, "RemoteException", e);
                    isInAppBillingSupported = false;
                }
                // Resumes a checkout that was requested before the binding completed;
                // startCheckout still waits if the premium status is missing.
                if (isCheckoutPending) {
                    EventTracker.trackEvent(activity, "premium-start-checkout", "premium-method-name", "onServiceConnected");
                    startCheckout();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the service gone, the next startCheckout shows the pending dialog and waits
            // until the service connects again.
            billingService = null;
        }
    };


    /**
     * Does nothing if the activity is finishing; otherwise it hides a leftover verification
     * failure dialog before starting the success flow.
     */
    private void handlePurchaseSuccess(String skuId) {
        if (!activity.isFinishing()) {
            if ((verifyFailedDialog != null ) && verifyFailedDialog.isShowing()) {
                verifyFailedDialog.dismiss();
            }
            showSuccessDialog();
        }
    }

    /**
     * Completion is reported only after feature flags have been refreshed. A receiver is
     * registered for the flags-updated broadcast, prefixed with the package name, and
     * Features.update is asked to refresh; on the first matching broadcast the receiver calls
     * purchaseCompleted and removes itself.
     */
    private void showSuccessDialog() {
        onSuccessDialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The suffix check drops any broadcast that is not the flags-updated action.
                if (!action.endsWith(".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED")) {
                    return;
                }
                onSuccessDialog();
                activity.unregisterReceiver(onSuccessDialogReceiver);
                onSuccessDialogReceiver = null;
            }
        };
        activity.registerReceiver(onSuccessDialogReceiver,
                new IntentFilter(activity.getPackageName() + ".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"));
        Features.update(activity, true);
    }

    private void onSuccessDialog() {
        if (iabListener != null) {
            iabListener.purchaseCompleted();
        }
    }

    /**
     * Entry point for a purchase, and also re-entered from the service connection, the status
     * callback, the resume handler and the retry and no-trial dialogs. It returns early on paths
     * that show their own dialog, wait or skip. Otherwise it falls through to the end, where a
     * started checkout is logged and anything else opens the retry dialog.
     */
    public void startCheckout() {
        if (!BatteryUtils.isConnected(activity)) {
            BatteryUtils.makeToast(activity, activity.getString(R.string.server_fail), Toast.LENGTH_LONG).show();
            return;
        }

        // A purchase that failed validation blocks new checkouts by showing its failure dialog
        // again; a verification still being replayed from init does the same.
        if (premiumPurchased && !validationSucceeded) {
            showValidationFailureDialog();
            return;
        }

        if (isVerifyFailedPurchase) {
            showVerificationFailureDialog();
            return;
        }

        synchronized (sCheckoutLock) {
            // Only one checkout runs at a time, so a repeated tap during checkout does nothing.
            if (isInAppCheckoutInProgress) {
                return;
            }

            // The no-commitment path is taken for TIER_2 when the premiumNoCommitment feature is
            // on for this circle and premiumNoCommitStatus is zero or below; it buys through the
            // API instead of Play.
            if (Features.isEnabled(activity, "premiumNoCommitment", circle.getId().toString())
                    && (premiumTier == PremiumTier.TIER_2)
                    && Features.get(activity, "premiumNoCommitStatus", circle.getId().toString()) <= 0) {
                // Set before the call so that the metrics block at the end logs the checkout
                // instead of opening the retry dialog; doFinally clears it after success or error.
                isInAppCheckoutInProgress = true;
                Life360Platform life360Platform = new Life360Platform(activity);
                life360Platform.getLife360Api()
                        .premiumPurchaseNoCommitment(circle.getId().toString(), "no_commit_trial","month", "4")
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                isInAppCheckoutInProgress = false;
                            }
                        })
                        .subscribe(new CompletableObserver() {
                            private Disposable disposable;
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposable = d;
                            }

                            @Override
                            public void onComplete() {
                                // The success flow starts before the outcome flags are set;
                                // onResumeHandler and startCheckout read those flags later.
                                handlePurchaseSuccess(getSkuId());
                                dispose();
                                premiumPurchased = true;
                                validationSucceeded = true;
                            }

                            @Override
                            public void onError(Throwable e) {
                                // An error only shows a toast and makes no listener call;
                                // doFinally still clears the in-progress flag.
                                Toast.makeText(activity, R.string.failed_communication, Toast.LENGTH_SHORT).show();
                                dispose();
                            }

                            private void dispose() {
                                if (disposable != null && !disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            }
                        });
            } else {
                // If we are not connected to In-App Billing, or don't have the
                // premium status the start Checkout will be called again when it
                // changes.
                if ((billingService == null) || (premiumStatus == null)) {
                    // If premium status is null then grab it again, it might have
                    // failed, or it might not be completed yet
                    if ((premiumStatus == null) && !premiumStatusPending) {
                        // Requests the status again only when no fetch is already pending; a
                        // pending fetch restarts checkout itself when it arrives.
                        getPremiumStatus();
                    }
                    // The pending dialog can be cancelled, and cancelling clears isCheckoutPending
                    // so the later callbacks do not restart checkout.
                    showCheckoutPendingDialog();
                    isCheckoutPending = true;
                    return;
                }
                // Both the service and the status are present, so the waiting state ends here.
                isCheckoutPending = false;
                hideCheckoutPendingDialog();

                // When billing is unsupported nothing is tried here, and the retry dialog at the
                // end offers credit card or another Play attempt.
                if (isInAppBillingSupported) {
                    try {
                        String userID = getPackageName();
                        String product_ID = getProductId(mPlanType, premiumStatus);

                        // A product counts as valid when getSkuDetails returns exactly one detail
                        // for it, and as already bought when it appears on any page of current
                        // purchases; either failure skips the buy intent and ends at the retry
                        // dialog.
                        boolean isValidProduct = (!TextUtils.isEmpty(product_ID) && isValidProduct(product_ID));
                        boolean isAlreadyPurchasedProduct = isValidProduct && isPurchasedProduct(product_ID);
                        //If we have a valid product that hasn't been purchased yet...
                        if (isValidProduct && !isAlreadyPurchasedProduct) {
                            //If no trial is left for this product and the user hasn't confirmed yet, ask before continuing.

                            if (!isNoTrialPurchase && noTrialProducts.contains(product_ID)) {
                                // The first attempt on a no-trial product stops here with a
                                // confirmation. OK sets the confirmation flags and calls
                                // startCheckout again, which then passes this check; Cancel or any
                                // other dismissal reports a cancellation through the dismiss
                                // listener.
                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setMessage(R.string.no_more_trials)
                                        .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                isNoTrialPurchase = true;
                                                isContinuePayment = true;
                                                startCheckout();
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {}
                                        })
                                        .create();
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if ((!isContinuePayment) && (iabListener != null)) {
                                            iabListener.purchaseCancelled();
                                        }
                                        // Reset after each dismissal, so the next dialog again
                                        // treats a dismissal as a cancel.
                                        isContinuePayment = false;
                                    }
                                });
                                dialog.show();
                                isInAppCheckoutInProgress = false;
                                return;
                            } else {
                                // Cleared so that a later no-trial purchase asks for confirmation
                                // again.
                                isNoTrialPurchase = false;
                            }

                            Bundle buyIntentBundle;

                            // Finds the subscription this circle already holds, which decides
                            // between a plain buy intent, a blocked purchase and a replace-SKU
                            // change.
                            PremiumStatus.Owned ownedTier = PremiumUtils.getOwnedProduct(premiumStatus, circle.getId().toString());

                            boolean isApple = false;
                            boolean isGoogle = false;
                            if (ownedTier != null) {
                                Logger.debug(LOG_TAG, "Purchaser ID: " + ownedTier.getOwnerId());
                                Logger.debug(LOG_TAG, "Purchased Product ID: " + ownedTier.getProductId());
                                Logger.debug(LOG_TAG, "Type: " + ownedTier.getType());

                                isApple = TextUtils.equals("apple", ownedTier.getType());
                                isGoogle = TextUtils.equals("google", ownedTier.getType());

                                // An Apple or Google subscription owned by someone else cannot be
                                // changed here. The original purchaser's first name is shown only
                                // if that member is in circleMembers, otherwise no dialog appears,
                                // and the listener is told of the cancel in both cases.
                                if ((!TextUtils.equals(ownedTier.getOwnerId(), payload)) && (isApple || isGoogle)) {
                                    EventTracker.trackEvent(activity, "premium-inapp-upgradefail-nonsubscriber");
                                    String premiumTypeText;
                                    if(TextUtils.equals(circle.getSkuId(), "3")) {
                                        premiumTypeText = activity.getString(R.string.premium_promo_plus_tier);
                                    } else {
                                        premiumTypeText = activity.getString(R.string.premium_upsell_title_premium);
                                    }
                                    final MemberEntity originalPurchaser = PremiumUtils.getMemberOfCircle(ownedTier.getOwnerId(), circleMembers);
                                    if (originalPurchaser != null) {
                                        PremiumDialogUtils.getOriginalPurchaserDialog(activity, premiumTypeText,
                                            originalPurchaser.getFirstName()).show();
                                    }
                                    if (iabListener != null) {
                                        iabListener.purchaseCancelled();
                                    }
                                    isInAppCheckoutInProgress = false;
                                    return;
                                } else if (TextUtils.equals("apple", ownedTier.getType())) {
                                    if (iabListener != null) {
                                        iabListener.purchaseCancelled();
                                    }
                                    AlertDialog alertDialog = PremiumDialogUtils.getApplePurchaserDialog(activity);
                                    alertDialog.show();
                                    isInAppCheckoutInProgress = false;
                                    return;
                                }
                                // Changing an existing subscription needs billing API version 5,
                                // which provides getBuyIntentToReplaceSkus.
                                if (billingService.isBillingSupported(5, userID, PRODUCT_TYPE) != 0) {
                                    EventTracker.trackEvent(activity, "premium-inapp-upgradefail-notsupported");
                                    if (iabListener != null) {
                                        iabListener.purchaseCancelled();
                                    }
                                    AlertDialog alertDialog = PremiumDialogUtils.getUpgradeNotSupportedDialog(activity);
                                    alertDialog.show();
                                    isInAppCheckoutInProgress = false;
                                    return;
                                } else {
                                    // An owned entry without a product id is bought as if nothing
                                    // were owned.
                                    if (TextUtils.isEmpty(ownedTier.getProductId())) {
                                        buyIntentBundle = billingService.getBuyIntent(3,
                                                userID,
                                                product_ID,
                                                PRODUCT_TYPE,
                                                payload);
                                    } else {
                                        // With the same SKU, the monthly plan and an owned period
                                        // that is empty or yearly, checkout ends with only an
                                        // event; the early return also skips the retry dialog.
                                        if (ownedTier.getSkuId().equals(getSkuId()) && (mPlanType == CheckoutPremium.PlanType.MONTH) && (TextUtils.isEmpty(ownedTier.getPeriod()) || ownedTier.isYearly())) {
                                            // Same SKU, only the billing interval changes
                                            EventTracker.trackEvent(activity, "premium-same-sku-purchase");
                                            isInAppCheckoutInProgress = false;
                                            return;
                                        }
                                        // Otherwise the owned product is swapped for the chosen
                                        // one through a replace-SKU buy intent.
                                        List<String> toBeReplaced = new ArrayList<>();
                                        toBeReplaced.add(ownedTier.getProductId());
                                        buyIntentBundle = billingService.getBuyIntentToReplaceSkus(5,
                                                userID,
                                                toBeReplaced,
                                                product_ID,
                                                PRODUCT_TYPE,
                                                payload);
                                    }
                                }
                                // No owned product
                            } else {
                                buyIntentBundle = billingService.getBuyIntent(
                                        3,
                                        userID,
                                        product_ID,
                                        PRODUCT_TYPE,
                                        payload
                                );
                            }

                            PendingIntent pendingIntent = buyIntentBundle.getParcelable(
                                    "BUY_INTENT"
                            );
                            // Each code is logged by triggerMetricForResponse; only 0 opens the
                            // Play screen, and any other code leaves the flag false and leads to
                            // the retry dialog.
                            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                            Logger.debug(LOG_TAG, "In-App Billing Response Code: " + responseCode);
                            triggerMetricForResponse(responseCode);

                            if (responseCode == 0) {
                                // The result comes back through onActivityResultHandler with
                                // request code 9876.
                                activity.startIntentSenderForResult(
                                        pendingIntent.getIntentSender(),
                                        9876,
                                        new Intent(),
                                        0,
                                        0,
                                        0
                                );
                                // Set after the launch so that onResumeHandler ignores resumes
                                // until the result has been handled.
                                isInAppCheckoutInProgress = true;
                            }
                        } else {
                            if (!isValidProduct) {
                                EventTracker.trackEvent(activity, "inappbilling-unavailable-item-unavailable");

                            }
                            //User already owns the product
                            else if (isAlreadyPurchasedProduct) {
                                EventTracker.trackEvent(activity, "inappbilling-unavailable-item-already-owned");
                            }
                        }
                    } catch (RemoteException e) {
                        // After a remote or intent error no checkout is in progress, so the retry
                        // dialog follows.
                        Logger.error(LOG_TAG, "Checkout Exception:", e);
                        isInAppCheckoutInProgress = false;
                    } catch (IntentSender.SendIntentException e) {
                        Logger.error(LOG_TAG, "Checkout Exception:", e);
                        isInAppCheckoutInProgress = false;
                    }
                }
            }

            //Send checkout metrics, or offer a retry when no checkout started
            if (isInAppCheckoutInProgress) {
                // Plan types other than MONTH and YEAR log nothing here.
                if (mPlanType == CheckoutPremium.PlanType.MONTH) {
                    EventTracker.trackEvent(activity, "premium-inapp-monthly", "productID", getProductIdMetric());
                } else if (mPlanType == CheckoutPremium.PlanType.YEAR) {
                    EventTracker.trackEvent(activity, "premium-inapp-annually", "productID", getProductIdMetric());
                }
            } else {
                // Reached after an unsupported billing service, an invalid or owned product, a
                // non-zero buy intent code or a remote error.
                showRetryDialog();
            }
        }
    }

    /**
     * Returns the activity's package name, or null when no activity is set.
     */
    private String getPackageName() {
        String s = null;
        if (activity != null) {
            s = activity.getPackageName();
        }
        return ((s == null) ? ((activity != null) ? activity.getPackageName() : s) : s);
    }

    /**
     * A product is valid only when billing is bound and getSkuDetails answers 0 with exactly one
     * detail entry; a remote error counts as invalid.
     */
    private boolean isValidProduct(String productId) {
        TextUtils.isEmpty(productId);
        boolean isValidProduct = false;
        if ((!TextUtils.isEmpty(productId)) && (billingService != null)) {
            Bundle bundleToSend = new Bundle();
            ArrayList<String> itemIds = new ArrayList<>(1);
            itemIds.add(productId);
            bundleToSend.putStringArrayList("ITEM_ID_LIST", itemIds);
            try {
                Bundle res = billingService.getSkuDetails(3, getPackageName(), PRODUCT_TYPE, bundleToSend);
                if ((res.getInt("RESPONSE_CODE")) == 0) {
                    ArrayList<String> idList = res.getStringArrayList("DETAILS_LIST");
                    isValidProduct = (idList.size() == 1);
                }
            } catch (RemoteException ignored) {}
        }
        return isValidProduct;
    }

    private boolean isPurchasedProduct(String productId) {
        return isPurchasedProduct(productId, null);
    }

    /**
     * Searches one page of current subscriptions and recurses with the continuation token until
     * the id is found or no token remains; for example, a product on the second page is found by
     * the second call.
     */
    private boolean isPurchasedProduct(String productId, String continuationToken) {
        TextUtils.isEmpty(productId);
        boolean isPurchasedProduct = false;
        if ((!TextUtils.isEmpty(productId)) && (billingService != null)) {
            try {
                Bundle res = billingService.getPurchases(3, getPackageName(), PRODUCT_TYPE, continuationToken);
                if ((res.getInt("RESPONSE_CODE")) == 0) {
                    ArrayList<String> idList = res.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    continuationToken = res.getString("INAPP_CONTINUATION_TOKEN");
                    if (idList.contains(productId)) {
                        isPurchasedProduct = true;
                    } else {
                        if (!TextUtils.isEmpty(continuationToken)) {
                            isPurchasedProduct = isPurchasedProduct(productId, continuationToken);
                        }
                    }
                }
            } catch (RemoteException ignored) {}
        }
        return isPurchasedProduct;
    }

    /**
     * Maps buy intent response codes to event names; codes not listed, such as 1, log nothing.
     */
    private void triggerMetricForResponse(int responseCode) {
        switch (responseCode) {
            case 3: //BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                EventTracker.trackEvent(activity, "inappbilling-unavailable");
                break;
            case 4: //BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                EventTracker.trackEvent(activity, "inappbilling-unavailable-item-unavailable");
                break;
            case 5: //BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                EventTracker.trackEvent(activity, "inappbilling-unavailable-developer-error");
                break;
            case 6: //BILLING_RESPONSE_RESULT_ERROR:
                EventTracker.trackEvent(activity, "inappbilling-unavailable-unknown-error");
                break;
            case 7: //BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                EventTracker.trackEvent(activity, "inappbilling-unavailable-item-already-owned");
                break;
            case 0: //BILLING_RESPONSE_RESULT_OK:
                EventTracker.trackEvent(activity, "inappbilling-available");
        }
    }

    //endregion

    //region helpers

    private String getProductId(CheckoutPremium.PlanType planType, PremiumStatus status) {
        // Plan types other than YEAR and MONTH return null.
        String productId = null;
        switch (planType) {
            case YEAR:
                productId = status.getYearlyProductId(getPremiumTier());
                break;
            case MONTH:
                productId = status.getMonthlyProductId(getPremiumTier());
                break;
        }
        return productId;
    }

    /**
     * Null-safe form used for metrics, where the plan or status may not be loaded.
     */
    public String getProductIdMetric() {
        return ((mPlanType == null) || (premiumStatus == null)) ?
               null :
               getProductId(mPlanType, premiumStatus);
    }

    private void startCreditCardCheckout() {
        CheckoutPremium.PlanType planType = CheckoutPremium.PlanType.INVALID;
        CheckoutPremium.PlanType mLeftoverPlanType = CheckoutPremium.PlanType.NONE;

        // Credit card checkout is refused when the circle's subscription is held through Google; a
        // dialog is shown and the listener hears a cancel.
        PremiumStatus.Owned ownedTier = PremiumUtils.getOwnedProduct(premiumStatus, circle.getId().toString());
        if ((ownedTier != null) && TextUtils.equals("google", ownedTier.getType())) {
            AlertDialog alertDialog = PremiumDialogUtils.getGooglePurchaserDialog(activity);
            alertDialog.show();
            if (iabListener != null) {
                iabListener.purchaseCancelled();
            }
        } else {
            // Otherwise the plan, SKU, prices, trial days and locale for the chosen tier go to the
            // listener, which carries on with card payment; this needs a loaded premiumStatus and
            // a listener.
            CheckoutPremium.CreditCardPurchaseInfo info = new CheckoutPremium.CreditCardPurchaseInfo(mPlanType,
                    getSkuId(),
                    premiumStatus.getMonthPriceForPremiumTier(premiumTier),
                    premiumStatus.getYearPriceForPremiumTier(premiumTier),
                    premiumTier,
                    premiumStatus.getMonthTrialDaysForPremiumTier(premiumTier),
                    premiumStatus.getYearTrialDaysForPremiumTier(premiumTier),
                    premiumStatus.getLocaleForPremiumTier(premiumTier));
            iabListener.inAppBillingNotSupported(info);
        }
    }

    private void showCheckoutPendingDialog() {
        // Dismisses any earlier dialog first, so at most one is showing.
        hideCheckoutPendingDialog();
        // An indeterminate dialog that can be cancelled; cancelling stops the pending checkout
        // until startCheckout is called again.
        checkoutPendingDialog = ProgressDialog.show(activity,
                null,
                activity.getString(R.string.loading),
                true,
                true,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        synchronized (sCheckoutLock) {
                            // Cancel this checkout attempt and don't try to
                            // restore
                            // it until the activity restarts
                            isCheckoutPending = false;
                            if (iabListener != null) {
                                iabListener.purchaseCancelled();
                            }
                        }
                    }
                });
    }

    private void hideCheckoutPendingDialog() {
        if ((checkoutPendingDialog != null) && (checkoutPendingDialog.isShowing())) {
            checkoutPendingDialog.dismiss();
        }
    }

    private void showInAppBillingFailureDialog() {
        // OK hands off to credit card checkout; closing it any other way reports a cancel.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.error_during_in_app_billing)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startCreditCardCheckout();
                        // Set after the handoff but before the dismiss listener, which runs once
                        // the click returns.
                        isStartCC = true;
                    }
                })
                .create();
        if (iabListener != null) {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!isStartCC) {
                        iabListener.purchaseCancelled();
                    }
                    isStartCC = false;
                }
            });
        }
        alertDialog.show();
    }

    private void showValidationFailureDialog() {
        // Built once: the already-purchased flag is fixed into the dialog when it is created and
        // then cleared, and later calls reuse the same dialog.
        if (inAppValidationFailedDialog == null) {
            inAppValidationFailedDialog = PremiumDialogUtils.getPurchaseValidationFailedDialog(activity, alreadyPurchasedError);
            alreadyPurchasedError = false;
        }
        if (iabListener != null) {
            iabListener.purchaseCancelled();
        }
        if (!inAppValidationFailedDialog.isShowing()) {
            inAppValidationFailedDialog.show();
        }
    }

    /**
     * Built once and reused; the listener hears a cancel each time it is requested.
     */
    private void showVerificationFailureDialog() {
        if (verifyFailedDialog == null) {
            verifyFailedDialog = PremiumDialogUtils.getVerificationFailureDialog(activity);
        }
        if (!verifyFailedDialog.isShowing()) {
            verifyFailedDialog.show();
        }
        if (iabListener != null) {
            iabListener.purchaseCancelled();
        }
    }


    /**
     * Two ways to pay. The credit card button has no click action because the dismiss listener in
     * showRetryDialog starts credit card checkout. The Google Play button rebinds and marks
     * checkout pending, so onServiceConnected restarts it.
     */
    private AlertDialog.Builder getRetryBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.iap_how_to_pay);
        builder.setNegativeButton(R.string.credit_card, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rebind to the billing service
                destroy();
                // The old connection is dropped first, so onServiceConnected checks billing
                // support again on the new binding.
                activity.bindService(PremiumStatus.getServiceIntent(),
                        billingServiceConnection,
                        Context.BIND_AUTO_CREATE
                );
                numRetries++;
                userSelectedRetry = true;
                isCheckoutPending = true;
            }
        });
        return builder;
    }

    /**
     * Shown only when not already visible and while the activity is not finishing; the dialog is
     * created once and keeps its dismiss listener.
     */
    private void showRetryDialog() {
        if ((retryDialog == null) || (!retryDialog.isShowing())) {
            if (retryDialog == null) {
                retryDialog = getRetryBuilder().create();
                retryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal not caused by the Google Play button, including the credit
                        // card button and back, falls back to credit card checkout.
                        if (!userSelectedRetry) {
                            startCreditCardCheckout();
                        }
                        userSelectedRetry = false;
                    }
                });
            }
            // After the first Play retry the wording changes; because the dialog is reused, the
            // new button texts stay for later showings.
            if (numRetries == 1) {
                retryDialog.setMessage(activity.getString(R.string.iap_try_again));
                retryDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.no);
                retryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.yes);
            }
            if ((activity != null) && (!activity.isFinishing())) {
                retryDialog.show();
            }
        }
    }

    //endregion

    //region VerifyPurchaseTask

    public class VerifyPurchaseTask extends DepreciatedProgressAsyncTask<Void, Void, Exception> {

        /**
         * Keeps the application context so the background work does not hold the activity; the
         * circle and activity come from the enclosing manager and must still be set while the task
         * runs.
         */
        private final Context aContext;
        private final CheckoutPremium.PlanType aPlanType;
        private final String aProductId;
        private final String aSkuId;
        private final String aPurchaseToken;


        public VerifyPurchaseTask(Context context, CheckoutPremium.PlanType planType, String productId, String skuId, String purchaseToken) {
            super(context, R.string.wait_txt, false);

            this.aContext = context.getApplicationContext();
            this.aPlanType = planType;
            this.aProductId = productId;
            this.aSkuId = skuId;
            this.aPurchaseToken = purchaseToken;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Retry delay that starts at 5000 ms and doubles after each failed attempt: when all
            // three attempts fail the sleeps are 5000, 10000 and 20000 ms, and after the third the
            // credentials are saved so init can replay them.
            int snooze = 5000;
            for (int i = 0; i < MAX_VALIDATION_RETRIES; i++) {
                try {
                    PremiumNetworkUtils.validateInAppPurchase(
                            aContext,
                            aPlanType,
                            aProductId,
                            aSkuId,
                            aPurchaseToken,
                            circle.getId().toString());
                    return null;
                } catch (ApiException | JSONException e) {
                    return e;
                } catch (Exception e) {
                    DensityUtils.sleep(snooze);
                    snooze = snooze * 2;
                    if (i == MAX_VALIDATION_RETRIES - 1) {
                        // Saved as JSON and merged with the existing entries, so the next init for
                        // this circle verifies the token again.
                        CheckoutPremium.InAppCheckoutCredentials credentials = new CheckoutPremium.InAppCheckoutCredentials(circle.getId().toString(),
                                CheckoutPremium.PlanType.getPlanString(aPlanType),
                                aProductId,
                                aSkuId,
                                aPurchaseToken);
                        String responseJson = new Gson().toJson(credentials);
                        SharedPreferences sharedPreferences = activity.getSharedPreferences(FILE_PREMIUM_STATUS_RESPONSE,
                                                                                            Context.MODE_PRIVATE);
                        Set<String> purchasesFailure = sharedPreferences.getStringSet(PREMIUM_PURCHASE_FAILURE_KEY, null);
                        Set<String> newPurchasesFailure = new HashSet<>();
                        newPurchasesFailure.add(responseJson);
                        if (purchasesFailure != null) {
                            newPurchasesFailure.addAll(purchasesFailure);
                        }
                        sharedPreferences.edit().putStringSet(PREMIUM_PURCHASE_FAILURE_KEY, newPurchasesFailure).apply();
                        return e;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onComplete(Exception exception) {
            // Runs for every outcome: the purchase is marked as made even on failure, so later
            // checkouts show failure dialogs instead of buying again.
            isInAppCheckoutInProgress = false;
            premiumPurchased = true;
            validationSucceeded = (exception == null);
            isVerifyFailedPurchase = false;

            if (exception == null) {
                EventTracker.trackEvent(activity, "premium-new-confirm");
                EventTracker.trackEvent(activity, "premium-inapp-success", "productID", getProductIdMetric(),
                        "sku_id", aSkuId,
                        "package", (aPlanType == CheckoutPremium.PlanType.MONTH) ? "month" : "year");
                // Success goes through the feature flag refresh before purchaseCompleted is
                // called.
                handlePurchaseSuccess(aSkuId);
            } else {
                // An already-purchased error selects the validation dialog; other errors,
                // including exhausted retries, select the verification dialog.
                if (exception instanceof PremiumNetworkUtils.PremiumAlreadyPurchasedException) {
                    alreadyPurchasedError = true;
                }
                Logger.warn(LOG_TAG, exception.getLocalizedMessage());
                EventTracker.trackEvent(activity, "premium-inapp-lostconnection");
                if (!activity.isFinishing()) {
                    if (alreadyPurchasedError) {
                        showValidationFailureDialog();
                    } else {
                        showVerificationFailureDialog();
                    }
                }
            }
        }

    }

    //endregion

    //region IABListener

    public interface IABListener {
        /**
         * Called from getPremiumStatus with each status that was fetched, priced and cached.
         */
        void premiumStatusUpdated(PremiumStatus status);

        /**
         * Called with the purchase details when the purchase has to continue by credit card.
         */
        void inAppBillingNotSupported(CheckoutPremium.CreditCardPurchaseInfo info);

        /**
         * Called on the paths that end a checkout without a purchase, such as a user cancel, a
         * blocked owner or a failed status fetch.
         */
        void purchaseCancelled();

        /**
         * Called after a successful purchase, once the feature flags broadcast an update.
         */
        void purchaseCompleted();
    }

    //endregion

}
