package com.miritec.android.premium;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.belroria.android.c.R;
import com.google.gson.Gson;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.InAppBillingPurchaseData;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.core.models.gson.PremiumStatus.Owned;
import com.miritec.android.core.models.gson.PremiumStatus.Package;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.premium.CheckoutPremium.CheckoutCredentials;
import com.miritec.android.premium.CheckoutPremium.PlanType;
import com.miritec.android.premium.ui.PremiumCheckoutFragment;
import com.miritec.android.premium.ui.PremiumPlusFUELandingActivity;
import com.miritec.android.premium.ui.PremiumPostPurchaseLandingActivity;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.CheckInLauncher;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NetworkUtils;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;
import com.miritec.utils360.error.ErrorReporter;

import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumInAppBillingManager
{

    /**
     * Key under which the Gson JSON of the latest fetched PremiumStatus is stored in the
     * FILE_PREMIUM_STATUS_RESPONSE preferences, written both by getPremiumStatus() and by
     * getPremiumStatusForCache().
     */
    public static final String PREMIUM_RESPONSE_KEY = "premium_status";
    /**
     * Name of the private SharedPreferences file that holds both the cached status JSON and the
     * set of purchase credentials whose server verification ran out of retries.
     */
    public static final String FILE_PREMIUM_STATUS_RESPONSE = "com.miritec.android.premium.premium_status_data";
    /**
     * Key of a string set in which each entry is the Gson JSON of one CheckoutCredentials;
     * VerifyPurchaseTask adds to it after its last failed attempt, and init() removes the entries
     * whose circle ID matches mCircle and re-verifies them.
     */
    public static final String PREMIUM_PURCHASE_FAILURE_KEY = "premium_failure";

    public static final String DEFAULT_LOCALE = "US";

    //Premium SKUs
    public static final String PREMIUM_SKU_ID = "1";
    /**
     * These IDs are compared as strings with circle and package SKU IDs: tierFromString maps "1"
     * to "3" onto tiers, getPremiumTag maps "1" to "4" onto tags, and updatePremiumStatusResponse
     * treats PLUS and PLUS2 as TIER_1 when a package reports no usable tier.
     */
    public static final String PLUS_SKU_ID = "2";
    public static final String PLUS2_SKU_ID = "3";
    public static final String DRIVER_PROTECT_SKU_ID = "4";
    public static final String DRIVER_PROTECT_LITE_SKU_ID = "5";

    //defaults if no pricing comes via API
    protected static final double PLUS2_SKU_DEFAULT_MONTHLY_PRICE = 2.99;
    /**
     * getDefaultMonthlyPrice and getDefaultYearlyPrice choose among these: TIER_2 gets the
     * driver-protect pair or, with the premiumDpLite flag on, the lite pair, and every other tier
     * gets the PLUS2 pair.
     */
    protected static final double PLUS2_SKU_DEFAULT_YEARLY_PRICE = 24.99;
    protected static final double DRIVER_PROTECT_SKU_DEFAULT_MONTHLY_PRICE = 7.99;
    protected static final double DRIVER_PROTECT_SKU_DEFAULT_YEARLY_PRICE = 69.99;
    protected static final double DRIVER_PROTECT_LITE_SKU_DEFAULT_MONTHLY_PRICE = 4.99;
    protected static final double DRIVER_PROTECT_LITE_SKU_DEFAULT_YEARLY_PRICE = 49.99;
    public static final int FREE_TRIAL_DAYS = 7;

    /**
     * Callbacks to the UI that owns the checkout. purchaseCancelled is called on every path that
     * ends a checkout without a purchase, including errors, unsupported upgrades and dismissed
     * dialogs, so it signals the end of an attempt rather than only a user cancel;
     * premiumStatusUpdated follows each successful status fetch in getPremiumStatus().
     */
    public interface IABListener
    {
        public void premiumStatusUpdated(PremiumStatus pPremiumStatus);

        /**
         * Called only after a feature-flag update broadcast arrives, from onSuccessDialog() or
         * from the credit-card result receiver, so new premium features are known when it runs.
         */
        public void purchaseCompleted();

        public void purchaseCancelled();
    }

    /**
     * Parses the tier string into an int and maps 1, 2 and 3 onto the three tiers. A null, zero,
     * negative or larger number gives null, and a non-numeric string is reported and also gives
     * null because premiumTierInt keeps its 0. Example: "3" gives TIER_3, "5" gives null, "x"
     * reports a NumberFormatException and gives null.
     */
    public static PremiumTier tierFromString(String inAppSkuId)
    {
        int premiumTierInt = 0;

        if (inAppSkuId != null)
        {
            try
            {
                premiumTierInt = Integer.parseInt(inAppSkuId);
            }
            catch (NumberFormatException e)
            {
                ErrorReporter.report(e);
            }

            if (premiumTierInt > 0)
            {
                switch (premiumTierInt)
                {
                case 1:
                    return PremiumTier.TIER_1;
                case 2:
                    return PremiumTier.TIER_2;
                case 3:
                    return PremiumTier.TIER_3;
                default:
                    break;
                }
            }

        }

        return null;
    }

    protected final String LOG_TAG = "PremiumInAppBillingManager";

    /**
     * Selected tier of the purchase. TIER_2 gets the driver-protect default prices, the
     * no-commitment trial path in startCheckout and the post-purchase landing screen; TIER_1 and
     * TIER_3 share the other branches.
     */
    public enum PremiumTier
    {
        TIER_1, TIER_2, TIER_3
    }

    /* subscription type */
    private static final String PRODUCT_TYPE = PremiumStatus.ProductType.SUBS.toString();

    /** request code for the credit card checkout */
    public static final int REQUEST_CODE_PREMIUM_CHECKOUT = 1;

    /**
     * Number of attempts VerifyPurchaseTask makes for exceptions other than ApiException or
     * JSONException; after the last one the credentials are saved for the next init().
     */
    private static final int MAX_VALIDATION_RETRIES = 3;

    /** The Activity/Fragment that has been setup to handle Premium Checkout */
    private Fragment mFragment;
    /**
     * Developer payload sent with the buy intent, set to the current user ID in startCheckout;
     * onActivityResultHandler rejects a purchase whose returned payload differs.
     */
    private String mPayload;
    /**
     * Latest verification task; init() can start one per stored credential, and only the last one
     * started is kept here.
     */
    private VerifyPurchaseTask mVerifyPurchaseTask;
    /**
     * Indeterminate progress dialog shown while startCheckout waits for the billing service or the
     * premium status; cancelling it clears mIsCheckoutPending so no later callback resumes the
     * checkout.
     */
    private ProgressDialog mCheckoutPendingDialog;
    /**
     * Last non-null status from getPremiumStatus(), with store product IDs and prices merged in;
     * while it is null startCheckout defers, and getSkuId() and getProductIdMetric() return null.
     */
    private PremiumStatus mPremiumStatus;
    /**
     * Created once by showValidationFailureDialog() and reused, so its already-purchased flag is
     * the one captured at creation.
     */
    private PurchaseValidationFailedDialogFragment mInAppValidationFailedDialog;

    /**
     * Proxy to the bound billing service; null until a connection callback sets it and again after
     * mBillingServiceConnection disconnects. Both service connections write it, and every store
     * query checks it first.
     */
    private IInAppBillingService mBillingService;
    /**
     * Must be set before startCheckout, since product IDs, SKU IDs, prices and the landing screen
     * are all looked up by this tier.
     */
    private PremiumTier mPremiumTier;
    /**
     * Static, so one lock is shared by every instance; it orders the checkout flags between
     * service callbacks, activity results, status responses and startCheckout.
     */
    private static final Object sCheckoutLock = new Object();
    /**
     * True while a buy intent or a no-commitment request is outstanding; startCheckout returns
     * early while it is set, and it is cleared by the result handler, by
     * VerifyPurchaseTask.onComplete, by the no-commitment doFinally and by every abort path.
     */
    private boolean mIsInAppCheckoutInProgress;

    /**
     * Set by init() when it re-verifies a stored failed purchase for this circle; until
     * VerifyPurchaseTask.onComplete clears it, startCheckout shows the verification-failure dialog
     * instead of starting a new purchase.
     */
    private boolean isVerifyFailedPurchase;

    private CheckoutPremium.PlanType mPlanType = CheckoutPremium.PlanType.MONTH;
    private AlertDialog verifyFailedDialog;
    /**
     * Counts presses of the Play button in the retry dialog; when it equals 1 the retry dialog
     * changes its text to the try-again question with yes and no buttons.
     */
    private int numRetries = 0;
    /**
     * Tells the retry dialog's dismiss listener that the Play button was pressed, so the dismissal
     * does not also start the credit-card checkout.
     */
    private boolean userSelectedRetry;
    /**
     * This flag and mValidationSucceeded record the outcome of the last verification or
     * no-commitment purchase; onResumeHandler and startCheckout read them to show the success or
     * failure path again.
     */
    private boolean mPremiumPurchased;
    private boolean mValidationSucceeded;
    /**
     * Set when the server answers with PremiumAlreadyPurchasedException; it selects the
     * validation-failure dialog over the verification-failure dialog and is cleared when that
     * dialog fragment is first created.
     */
    private boolean mAlreadyPurchasedError;

    /**
     * Receiver registered by showSuccessDialog(); it unregisters itself after the first
     * feature-flag update broadcast, and onPauseHandler unregisters it if that broadcast has not
     * come yet.
     */
    private BroadcastReceiver onSuccessDialogReceiver;
    private BroadcastReceiver onPurchaseCompletedReceiver;
    private AlertDialog retryDialog;
    /**
     * Set when onPauseHandler dismisses a visible retry dialog, so onResumeHandler shows it again
     * instead of restarting the checkout.
     */
    private boolean shouldResumeRetryDialog;
    /**
     * True while a getPremiumStatus() request is in flight; it prevents a second concurrent
     * request and makes getSkuId() return null until the response is merged.
     */
    private boolean mPremiumStatusPending;
    /**
     * Circle being upgraded; handlePurchaseSuccess changes its premium flag, SKU tier and SKU ID
     * before sending it as an update.
     */
    private Circle mCircle;
    /**
     * Records that a checkout was requested before the billing service or status was ready; the
     * main service connection, a status response while resumed, and onResumeHandler each call
     * startCheckout again while it is set.
     */
    private boolean mIsCheckoutPending;
    private IABListener mIabListener;
    
    /**
     * Connection used only by initForCache(): on connect it stores the proxy and fetches status to
     * refresh the cached JSON, and getPremiumStatusForCache() unbinds it afterwards. Its
     * disconnect callback leaves mBillingService as it was.
     */
    private ServiceConnection serviceConnectionForCache = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            getPremiumStatusForCache();
        }
    };

    /**
     * Main connection bound by init() and by the retry dialog's Play button; its connect callback
     * records whether subscriptions are supported and resumes a deferred checkout.
     */
    private ServiceConnection mBillingServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With the proxy null, startCheckout treats the service as not ready and defers the
            // checkout, and store price lookups fall back to API prices.
            mBillingService = null;
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {

            //Don't allow a race condition to happen between onActivityResult()
            synchronized (sCheckoutLock)
            {

                mBillingService = IInAppBillingService.Stub.asInterface(iBinder);

                try
                {
                    // Queries subscription support at billing API version 3; only a response of 0
                    // counts as supported, and a false result makes startCheckout skip the Play
                    // purchase and show the retry dialog.
                    int response = mBillingService.isBillingSupported(3, getPackageName(), PRODUCT_TYPE);
                    mIsInAppBillingSupported = (response == 0);
                }
                catch (RemoteException e)
                {
                    ErrorReporter.report(e);
                    mIsInAppBillingSupported = false;
                }
                // Check billing pending checkout
                if (mIsCheckoutPending)
                {
                    Analytics.trackEvent("premium-start-checkout", "premium-method-name", "onServiceConnected");
                    // Resumes a checkout that startCheckout deferred because the service was not
                    // bound yet; doing this while holding sCheckoutLock keeps it from interleaving
                    // with an activity result.
                    startCheckout();
                }
            }
        }
    };

    /**
     * Set when the no-more-trials dialog's OK button is pressed, so that dialog's dismiss listener
     * skips purchaseCancelled; the listener then resets it.
     */
    private boolean isContinuePayment;
    /**
     * Same role for the in-app billing failure dialog: set after its OK button starts the
     * credit-card checkout, so the dismiss listener does not report a cancel.
     */
    private boolean isStartCC;
    /**
     * Set once the user accepts buying a product without a free trial, letting the re-entered
     * startCheckout skip the warning; the next pass through the purchase branch resets it.
     */
    private boolean isNoTrialPurchase;
    /**
     * Product IDs chosen by updatePremiumStatusResponse only as fallbacks because every matching
     * product was used before; startCheckout warns before buying any of them. Entries are added
     * but never removed.
     */
    private HashSet<String> noTrialProducts = new HashSet<>();
    /**
     * Result of the isBillingSupported check made on each connection of mBillingServiceConnection.
     */
    private boolean mIsInAppBillingSupported;

    /**
     * @param f - Fragment
     * @param c - Circle
     */
    public PremiumInAppBillingManager(Fragment f, Circle c)
    {
        // Nothing is bound or fetched here; init() needs the fragment to be attached to one of the
        // supported host activities.
        mFragment = f;
        mCircle = c;
    }

    /**
     * Registers this object with the host activity, binds the billing service, re-verifies stored
     * failed purchases for this circle, then fetches premium status. A host activity of any other
     * type raises AssertionError before anything is bound.
     */
    public void init()
    {
        FragmentActivity activity = mFragment.getActivity();
        if (activity instanceof MainFragmentActivity)
        {
            ((MainFragmentActivity)activity).setPremiumInAppBillingManager(this);
        }
        else if (activity instanceof MainMapActivity)
        {
            ((MainMapActivity)(activity)).setPremiumInAppBillingManager(this);
        }
        else if (activity instanceof NewBaseFragmentActivity)
        {
            ((NewBaseFragmentActivity)activity).setPremiumInAppBillingManager(this);
        }
        else
        {
            throw new AssertionError("Container activity for Fragment does not support In-App Billing");
        }

        // Binding is asynchronous, so the getPremiumStatus() call below can finish before
        // mBillingService is set; in that case updatePremiumStatusResponse skips the store and
        // uses the API prices and placeholder product IDs.
        mFragment.getActivity().bindService(PremiumStatus.getServiceIntent(), mBillingServiceConnection, Context.BIND_AUTO_CREATE);

        // Retrieve stored purchase credentials
        final SharedPreferences sp = mFragment.getActivity().getSharedPreferences(FILE_PREMIUM_STATUS_RESPONSE, Context.MODE_PRIVATE);
        Set<String> checkoutCredentialSet = sp.getStringSet(PREMIUM_PURCHASE_FAILURE_KEY, null);
        if (checkoutCredentialSet != null)
        {
            Set<String> incompPurchases = new HashSet<>();
            for (String json : checkoutCredentialSet)
            {
                // Each stored entry is one Gson JSON CheckoutCredentials; the plan string is
                // upper-cased so PlanType.valueOf matches the enum constants.
                CheckoutCredentials cc = new Gson().fromJson(json, CheckoutCredentials.class);
                if (cc.getCircleId().equals(mCircle.getId()))
                {
                    isVerifyFailedPurchase = true;
                    // One VerifyPurchaseTask runs per matching entry; isVerifyFailedPurchase
                    // blocks new checkouts until a task finishes.
                    mVerifyPurchaseTask = new VerifyPurchaseTask(mFragment.getActivity(), PlanType.valueOf(cc.getPlanType().toUpperCase()), cc.getProductId(), cc.getSkuId(), cc.getPurchaseToken());
                    mVerifyPurchaseTask.execute();
                }
                else
                {
                    // keep incomplete purchases that do not match this circle ID
                    incompPurchases.add(json);
                }
            }
            if (incompPurchases.isEmpty())
            {
                // remove all incomplete purchases for this circle since purchase tasks have been
                // queued at this point
                sp.edit().remove(PREMIUM_PURCHASE_FAILURE_KEY).apply();
            }
            else
            {
                // replace incomplete purchases with ones not matching this circle
                sp.edit().putStringSet(PREMIUM_PURCHASE_FAILURE_KEY, incompPurchases).apply();
            }
        }

        // Runs after the stored credentials are handled, so a restarted verification and the
        // status request are both under way when init() returns.
        getPremiumStatus();
    }

    /**
     * Fetches status for the cache without touching mPremiumStatus, the pending flag or the
     * listener; the billing-service lookups inside updatePremiumStatusResponse need the proxy set
     * by serviceConnectionForCache first.
     */
    private void getPremiumStatusForCache()
    {
        PremiumStatus premiumStatus = new PremiumStatus();
        premiumStatus.getFromApi(mFragment.getActivity(), new PremiumStatus.Listener()
        {
            @Override
            public void premiumStatusReceived(PremiumStatus status)
            {
                // update payment methods
                updatePremiumStatusResponse(status);
                // A null status is serialized too, so after a failed fetch the cached value is
                // Gson's null JSON rather than the previous status.
                String premiumJson = new Gson().toJson(status);
                if (mFragment.getActivity() != null)
                {
                    mFragment.getActivity().getSharedPreferences(FILE_PREMIUM_STATUS_RESPONSE, Context.MODE_PRIVATE).edit().putString(PREMIUM_RESPONSE_KEY,
                            premiumJson).apply();
                    // The cache connection is unbound only when the fragment's activity is still
                    // attached at response time.
                    mFragment.getActivity().unbindService(serviceConnectionForCache);
                }
            }
        });
    }
    
    /**
     * Separate entry point from init(): it only binds serviceConnectionForCache, and nothing is
     * registered with the host activity or reported to a listener.
     */
    public void initForCache()
    {
        mFragment.getActivity().bindService(PremiumStatus.getServiceIntent(), serviceConnectionForCache, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unbinds the main connection only when a proxy has been received; the retry dialog calls this
     * before binding again.
     */
    public void destroy()
    {
        if (mBillingService != null)
        {
            mFragment.getActivity().unbindService(mBillingServiceConnection);
        }
    }

    public void setIABListener(IABListener l)
    {
        mIabListener = l;
    }

    /**
     * Chooses between the monthly and yearly product ID in getProductId(); the default is MONTH.
     */
    public void setPlanType(PlanType pPlanType)
    {
        mPlanType = pPlanType;
    }

    public void setPremiumTier(PremiumTier pPremiumTier)
    {
        mPremiumTier = pPremiumTier;
    }

    /**
     * Handles two request codes: 9876 is the one startCheckout passes to the Play buy intent, and
     * REQUEST_CODE_PREMIUM_CHECKOUT comes back from the credit-card checkout fragment.
     */
    public void onActivityResultHandler(int requestCode, int resultCode, Intent data)
    {
        // Results of the in-app billing purchase flow started in startCheckout()
        if (requestCode == 9876)
        {
            synchronized (sCheckoutLock)
            {
                // A result that arrives with no checkout in progress, or without data, is ignored
                // apart from clearing the flag, so a stray result cannot start a verification.
                if (mIsInAppCheckoutInProgress && data != null)
                {
                    // A missing RESPONSE_CODE extra reads as 0, so the null-purchase check below
                    // is what stops an empty success result.
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                    // Gson returns null for a null JSON string, which is how a result without
                    // INAPP_PURCHASE_DATA reaches the failure branch.
                    InAppBillingPurchaseData purchase = new Gson().fromJson(purchaseData, InAppBillingPurchaseData.class);
                    // dev payload will be in the purchase data
                    if (responseCode == 0)
                    {
                        // The returned developer payload must equal mPayload, the user ID set when
                        // the buy intent was created; a missing purchase or a different payload
                        // ends the checkout with an error dialog.
                        if (purchase == null || !TextUtils.equals(purchase.getDeveloperPayload(), mPayload))
                        {
                            Analytics.trackEvent("inappbilling-unavailable-null-response");
                            // missing purchase data or payload mismatch
                            mIsInAppCheckoutInProgress = false;
                            if (mIabListener != null)
                            {
                                mIabListener.purchaseCancelled();
                            }
                            new AlertDialog.Builder(mFragment.getActivity()).setMessage(R.string.error_iap_response_null).setPositiveButton(R.string.okay,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    }).create().show();
                            return;
                        }

                        // The product ID and SKU ID are looked up again from the current status
                        // and tier, and getSkuId() gives null while a status fetch is pending, so
                        // the server receives a null SKU in that case.
                        mVerifyPurchaseTask = new VerifyPurchaseTask(mFragment.getActivity(), mPlanType, getProductId(mPlanType, mPremiumStatus), getSkuId(),
                                purchase.getPurchaseToken());
                        mVerifyPurchaseTask.execute();
                    }
                    else if (responseCode == 1)
                    {
                        // user canceled
                        // intentionally done _before_ we call purchaseCancelled() listener
                        mIsInAppCheckoutInProgress = false;
                        // Appboy tracking event
                        AppboyTracker.trackPurchaseCancelled(mFragment.getActivity(), mPremiumTier == PremiumTier.TIER_2);
                        if (mIabListener != null)
                        {
                            mIabListener.purchaseCancelled();
                        }
                    }
                    else
                    {
                        // Any other response code shows the failure dialog, whose OK button
                        // switches to the credit-card checkout.
                        Analytics.trackEvent("inappbilling-unavailable-unknown-error");
                        // error - failure
                        mIsInAppCheckoutInProgress = false;
                        showInAppBillingFailureDialog();
                    }

                }
                else
                {
                    // no checkout in progress or no result data
                    mIsInAppCheckoutInProgress = false;
                }

            }
        }
        else if (requestCode == PremiumInAppBillingManager.REQUEST_CODE_PREMIUM_CHECKOUT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The credit-card checkout has succeeded; purchaseCompleted is delayed until the
                // feature flags are refreshed, and the receiver is registered before
                // Features.update so the broadcast cannot be missed.
                onPurchaseCompletedReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // The action is matched by suffix, while the filter below builds it with
                        // this app's package name as prefix.
                        if (intent.getAction().endsWith(".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"))
                        {
                            if (mIabListener != null)
                            {
                                mIabListener.purchaseCompleted();
                            }
                            mFragment.getContext().unregisterReceiver(onPurchaseCompletedReceiver);
                            onPurchaseCompletedReceiver = null;
                        }
                    }
                };
                mFragment.getActivity().registerReceiver(onPurchaseCompletedReceiver,
                        new IntentFilter(mFragment.getContext().getPackageName() + ".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"));

                // Requests the feature-flag update whose completion broadcast triggers the
                // receiver registered above.
                Features.update(mFragment.getContext(), true);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                if (mIabListener != null)
                {
                    mIabListener.purchaseCancelled();
                }
            }
        }
    }

    /**
     * Replays outcomes that happened while the fragment was paused; nothing runs while a checkout
     * is still in progress.
     */
    public void onResumeHandler()
    {
        if (!mIsInAppCheckoutInProgress)
        {
            // Check for pending purchase validation
            if (mPremiumPurchased)
            {
                if (!mValidationSucceeded)
                {
                    // The purchase failed to validate
                    if (mAlreadyPurchasedError)
                    {
                        showValidationFailureDialog();
                    }
                    else
                    {
                        showVerificationFailureDialog();
                    }
                }
                else
                {
                    // Show dialog
                    if (verifyFailedDialog != null)
                    {
                        if (verifyFailedDialog.isShowing())
                        {
                            verifyFailedDialog.dismiss();
                        }
                    }
                    // Re-registers the success receiver, which onPauseHandler may have removed
                    // before the feature-flag broadcast arrived.
                    showSuccessDialog();
                }
            }
            else
            {
                synchronized (sCheckoutLock)
                {
                    // Attempt to show the retry checkout for 1st purchase
                    // only if the purchase was not successful
                    if (mIsCheckoutPending)
                    {
                        // A retry dialog dismissed by onPauseHandler is shown again rather than
                        // restarting the checkout.
                        if (shouldResumeRetryDialog)
                        {
                            retryDialog.show();
                            shouldResumeRetryDialog = false;
                        }
                        else
                        {
                            Analytics.trackEvent("premium-start-checkout", "premium-method-name", "onResumeHandler");
                            // A deferred checkout is retried on resume because the status callback
                            // only resumes it while the fragment is resumed.
                            startCheckout();

                        }

                    }

                }
            }
        }
    }

    /**
     * Receivers are unregistered so no callback runs against a paused fragment; onResumeHandler
     * re-registers the success path through showSuccessDialog() when a purchase has been
     * validated.
     */
    public void onPauseHandler()
    {
        if (onSuccessDialogReceiver != null)
        {
            mFragment.getActivity().unregisterReceiver(onSuccessDialogReceiver);
            onSuccessDialogReceiver = null;
        }
        if (onPurchaseCompletedReceiver != null)
        {
            mFragment.getActivity().unregisterReceiver(onPurchaseCompletedReceiver);
            onPurchaseCompletedReceiver = null;
        }
        if (retryDialog != null && retryDialog.isShowing())
        {
            retryDialog.dismiss();
            // Remembers that the dialog was showing so onResumeHandler brings it back.
            shouldResumeRetryDialog = true;
        }
        hideCheckoutPendingDialog();
    }

    /**
     * Marks the circle premium, sets its SKU tier from mPremiumTier and its SKU ID from the
     * purchase, then sends the circle update. Example: TIER_2 with purchasedSku "4" sets tier "2"
     * and SKU ID "4"; TIER_3 leaves the tier unchanged, and a null SKU leaves the SKU ID
     * unchanged.
     */
    private void handlePurchaseSuccess(String purchasedSku)
    {
        // Update basic premium flag and update SKUtier and Id to
        // what just purchased
        Circle circle = mCircle;
        circle.setPremium(true);
        if (mPremiumTier != null)
        {
            if (mPremiumTier == PremiumTier.TIER_1)
            {
                circle.setSkuTier(PremiumInAppBillingManager.PREMIUM_SKU_ID);
            }
            else if (mPremiumTier == PremiumTier.TIER_2)
            {
                circle.setSkuTier(PremiumInAppBillingManager.PLUS_SKU_ID);
            }

        }
        if (purchasedSku != null)
        {
            circle.setSkuId(purchasedSku);
        }

        // The change is sent with the circle object itself, which is mCircle, so later checks such
        // as the PLUS2 comparison in startCheckout see the new SKU.
        UpdateService.sendCircleUpdate(mFragment.getContext(), circle);

        // If the fragment is visible, show dialog
        if (mFragment.isResumed())
        {
            // Remove the verification failed dialog
            if (verifyFailedDialog != null)
            {
                if (verifyFailedDialog.isShowing())
                {
                    verifyFailedDialog.dismiss();
                }
            }

            showSuccessDialog();
        }
    }

    /**
     * Shows nothing itself: it registers a receiver for the feature-flag update broadcast and
     * requests that update, and the receiver runs onSuccessDialog() once and unregisters. Each
     * call replaces the stored receiver reference.
     */
    private void showSuccessDialog()
    {
        onSuccessDialogReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().endsWith(".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"))
                {
                    onSuccessDialog();
                    mFragment.getContext().unregisterReceiver(onSuccessDialogReceiver);
                    onSuccessDialogReceiver = null;
                }
            }
        };

        mFragment.getActivity().registerReceiver(onSuccessDialogReceiver,
                new IntentFilter(mFragment.getContext().getPackageName() + ".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"));

        Features.update(mFragment.getContext(), true);
    }

    /**
     * Notifies the listener first, then opens the landing screen: TIER_2 gets the post-purchase
     * landing activity, and every other tier, null included, gets the first-use landing activity.
     */
    private void onSuccessDialog()
    {
        if (mIabListener != null)
        {
            mIabListener.purchaseCompleted();
        }
        if (mPremiumTier == PremiumTier.TIER_2)
        {
            PremiumPostPurchaseLandingActivity.start(mFragment.getActivity());
        }
        else
        {
            PremiumPlusFUELandingActivity.start(mFragment.getActivity());
        }
    }

    /**
     * The dialog fragment is built once and captures mAlreadyPurchasedError at creation, which is
     * then cleared; each call reports a cancel, and the fragment is shown only when it is not
     * already added.
     */
    private void showValidationFailureDialog()
    {
        if (mInAppValidationFailedDialog == null)
        {

            // Set the dialog
            mInAppValidationFailedDialog = new PurchaseValidationFailedDialogFragment();
            mInAppValidationFailedDialog.setAlreadyPurchasedError(mAlreadyPurchasedError);
            mAlreadyPurchasedError = false;

        }

        if (mIabListener != null)
        {
            mIabListener.purchaseCancelled();
        }

        if (!mInAppValidationFailedDialog.isAdded())
        {
            mInAppValidationFailedDialog.show(mFragment.getFragmentManager(), null);
        }
    }

    /**
     * Gets PremiumStatus from the API unless offline. If premiumStatus is null (failed),
     * then an error toast message is displayed. If not null, premium status is
     * stored in shared preferences for later use.
     * 
     */
    private void getPremiumStatus()
    {
        // Offline, nothing happens: no toast, no listener callback, and a deferred checkout stays
        // pending until a later trigger.
        if (NetworkUtils.isOnline(mFragment.getActivity()))
        {
            synchronized (sCheckoutLock)
            {
                // Only one request may be in flight; a second call while one is pending returns at
                // once and relies on the first response to resume any deferred checkout.
                if (mPremiumStatusPending)
                {
                    return;
                }
                mPremiumStatusPending = true;
            }
            PremiumStatus premiumStatus = new PremiumStatus();
            premiumStatus.getFromApi(mFragment.getActivity(), new PremiumStatus.Listener()
            {
                @Override
                public void premiumStatusReceived(PremiumStatus status)
                {
                    synchronized (sCheckoutLock)
                    {

                        // update payment methods
                        updatePremiumStatusResponse(status);

                        mPremiumStatusPending = false;

                        // A null status means the request failed: a waiting checkout is reported
                        // as cancelled with a toast, and its progress dialog is hidden.
                        if (status == null)
                        {
                            if (mFragment.getActivity() != null)
                            {
                                if (mIabListener != null)
                                {
                                    mIabListener.purchaseCancelled();
                                }
                                DensityUtils.makeToast(mFragment.getActivity(), R.string.failed_communication, Toast.LENGTH_LONG).show();
                            }
                            hideCheckoutPendingDialog();
                        }
                        else
                        {
                            // The status is kept, cached as JSON, reported to the listener, and a
                            // deferred checkout continues here only if the fragment is resumed;
                            // otherwise onResumeHandler restarts it.
                            mPremiumStatus = status;
                            String premiumJson = new Gson().toJson(status);
                            if (mFragment.getActivity() != null)
                            {
                                mFragment.getActivity().getSharedPreferences(FILE_PREMIUM_STATUS_RESPONSE, Context.MODE_PRIVATE).edit()
                                        .putString(PREMIUM_RESPONSE_KEY, premiumJson).apply();
                            }

                            if (mIabListener != null)
                            {
                                mIabListener.premiumStatusUpdated(status);
                            }

                            if (mIsCheckoutPending && mFragment.isResumed())
                            {
                                Analytics.trackEvent("premium-start-checkout", "premium-method-name", "premiumStatusReceived");
                                startCheckout();

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills in product IDs and prices for each package of the status. For each package it derives
     * a tier, pages through the owned subscriptions, queries store details for the package's
     * product IDs that are not owned, and prefers the first monthly and yearly product not listed
     * among the status's previous purchases; without store data it keeps the API prices under
     * numbered placeholder IDs.
     */
    private void updatePremiumStatusResponse(PremiumStatus status)
    {
        ArrayList<Package> sPackages = null;
        if (status != null)
        {
            sPackages = status.getPackages();
        }

        if (status == null || sPackages == null || sPackages.isEmpty())
        {
            // bad return value from status request, just ignore.
        }
        else
        {
            // Placeholder product-ID counter shared by all packages: the first package without
            // store prices gets "1" and "2", the next "3" and "4".
            int i = 0;
            for (Package p : sPackages)
            {
                if (p == null)
                {
                    continue;
                }

                String monthProductId = null;
                String yearProductId = null;
                String monthPrice = null;
                String yearPrice = null;
                
                String premSkuId = p.getSkuId();
                PremiumTier premTier = tierFromString(p.getTier());
                // A package whose tier does not parse falls back by SKU: PLUS and PLUS2 become
                // TIER_1, and every other SKU, null included, becomes TIER_2.
                if (premTier == null)
                {
                    if (PLUS_SKU_ID.equals(premSkuId) || PLUS2_SKU_ID.equals(premSkuId))
                    {
                        premTier = PremiumTier.TIER_1;
                    }
                    else
                    {
                        premTier = PremiumTier.TIER_2;
                    }
                }

                if (mBillingService != null)
                {
                    ArrayList<String> previouslyPurchasedProducts = new ArrayList<>();
                    String continuationToken = null;
                    // Pages through owned subscriptions using the continuation token; a
                    // RemoteException, a null bundle or a non-zero response code stops paging with
                    // what has been collected so far.
                    do
                    {
                        Bundle ownedItems = null;
                        try
                        {
                            ownedItems = mBillingService.getPurchases(3, getPackageName(), PRODUCT_TYPE, continuationToken);
                        }
                        catch (RemoteException e)
                        {
                            Logger.error(LOG_TAG, "RemoteException", e);
                        }

                        if (ownedItems != null && ownedItems.getInt("RESPONSE_CODE") == 0)
                        {
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            if (ownedSkus == null || ownedSkus.isEmpty())
                            {
                                Logger.info(LOG_TAG, "No previously purchased Product IDs");
                            }
                            else
                            {
                                for (String sku : ownedSkus)
                                {
                                    Logger.info(LOG_TAG, "Purchased ID: " + sku);
                                }

                                previouslyPurchasedProducts.addAll(ownedSkus);
                            }

                            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        }
                        else
                        {
                            break;
                        }
                    } while (continuationToken != null);

                    Bundle querySkus = new Bundle();
                    ArrayList<String> products = new ArrayList<>();
                    if (p.getProductIdsMonthly() != null)
                    {
                        products.addAll(p.getProductIdsMonthly());
                    }
                    if (p.getProductIdsYearly() != null)
                    {
                        products.addAll(p.getProductIdsYearly());
                    }

                    // Owned products are dropped from the query, so a product the account already
                    // holds is never offered as the monthly or yearly choice.
                    products.removeAll(previouslyPurchasedProducts);

                    querySkus.putStringArrayList("ITEM_ID_LIST", products);
                    Bundle skuDetails = null;
                    try
                    {
                        // A RemoteException leaves skuDetails null, which skips the selection
                        // below and leads to the API-price branch.
                        skuDetails = mBillingService.getSkuDetails(3, getPackageName(), PRODUCT_TYPE, querySkus);
                    }
                    catch (RemoteException e)
                    {
                        Logger.error(LOG_TAG, "RemoteException", e);
                    }

                    Set<String> previousProductIds = new HashSet<>();
                    // Product IDs of earlier purchases recorded by the server; a product in this
                    // set is chosen only as a fallback without a trial.
                    if (status.getPrevious() != null)
                    {
                        for (PremiumStatus.Previous previous : status.getPrevious())
                        {
                            previousProductIds.add(previous.getProductId());
                        }
                    }

                    if (skuDetails != null && skuDetails.getInt("RESPONSE_CODE") == 0)
                    {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        // products seen regardless of earlier purchases, used when no product qualifies for a trial
                        String fallbackMonthProductId = null;
                        String fallbackMonthPrice = null;
                        String fallbackYearProductId = null;
                        String fallbackYearPrice = null;
                        for (String thisResponse : responseList)
                        {
                            try
                            {
                                JSONObject object = new JSONObject(thisResponse);

                                String productId = object.getString("productId");
                                String price = object.getString("price");

                                Logger.info(LOG_TAG, "Product Detail: " + thisResponse + ", Product ID: " + productId + ", Price: " + price);
                                // A product listed in both the monthly and yearly lists counts as
                                // monthly while no monthly product is chosen, because of the
                                // else-if.
                                if (monthProductId == null && p.getProductIdsMonthly() != null && p.getProductIdsMonthly().contains(productId))
                                {
                                    fallbackMonthProductId = productId;
                                    fallbackMonthPrice = price;
                                    if (!previousProductIds.contains(productId))
                                    {
                                        monthProductId = productId;
                                        monthPrice = price;
                                    }
                                }
                                else if (yearProductId == null && p.getProductIdsYearly() != null && p.getProductIdsYearly().contains(productId))
                                {
                                    fallbackYearProductId = productId;
                                    fallbackYearPrice = price;
                                    if (!previousProductIds.contains(productId))
                                    {
                                        yearProductId = productId;
                                        yearPrice = price;
                                    }
                                }
                                // Stops scanning once both a monthly and a yearly trial-eligible
                                // product are found.
                                if (monthProductId != null && yearProductId != null)
                                    break;
                            }
                            catch (JSONException e)
                            {
                                Logger.error(LOG_TAG, "JSONException", e);
                            }
                        }

                        // only previously purchased products are left, they get no free trial
                        if (monthProductId == null && fallbackMonthProductId != null)
                        {
                            monthProductId = fallbackMonthProductId;
                            monthPrice = fallbackMonthPrice;
                            noTrialProducts.add(monthProductId);
                        }

                        if (yearProductId == null && fallbackYearProductId != null)
                        {
                            yearProductId = fallbackYearProductId;
                            yearPrice = fallbackYearPrice;
                            noTrialProducts.add(yearProductId);
                        }

                    }
                    // Marked as store prices whenever the service was bound, even if no product
                    // matched; the fallback branch below sets it back to false in that case.
                    status.setPlayPrices(true);
                }

                // The yearly product is registered with the monthly one even when it is null, so a
                // package with a store monthly price but no yearly match gets a null yearly
                // product ID.
                if (monthProductId != null && monthPrice != null)
                {
                    status.initMonthlyProductId(premTier, monthProductId, monthPrice);
                    status.initYearlyProductId(premTier, yearProductId, yearPrice);
                }
                else
                {
                    // In-App Billing prices unavailable, use the API prices
                    // and placeholder productIds so we can identify the package
                    monthPrice = p.getPriceMonthly();
                    yearPrice = p.getPriceYearly();
                    status.setPlayPrices(false);
                    i++;
                    status.initMonthlyProductId(premTier, "" + i, monthPrice);
                    i++;
                    status.initYearlyProductId(premTier, "" + i, yearPrice);
                }
            }
        }
    }

    /**
     * Returns null while no status is held or a fetch is in flight, so callers during a refresh
     * get no SKU rather than one from a half-merged status.
     */
    private String getSkuId()
    {
        String skuId = null;
        if (mPremiumStatus != null && !mPremiumStatusPending)
        {
            skuId = mPremiumStatus.getSkuIdForPremiumTier(getPremiumTier());
        }
        return skuId;
    }

    /**
     * Starts or resumes a purchase. Checks run in order: offline, an earlier purchase that failed
     * validation, a stored purchase being re-verified, a checkout already in progress, the
     * no-commitment trial, then readiness of the service and status, then the Play purchase or
     * upgrade. Whenever the locked section ends without a checkout in progress and without an
     * early return, the retry dialog is shown.
     */
    public void startCheckout()
    {
        if (!NetworkUtils.isOnline(mFragment.getActivity()))
        {
            CheckInLauncher.showNoConnection((Context) mFragment.getActivity());

        }
        else if (mPremiumPurchased && !mValidationSucceeded)
        {
            showValidationFailureDialog();
        }
        else if (isVerifyFailedPurchase)
        {
            showVerificationFailureDialog();
        }
        else
        {
            synchronized (sCheckoutLock)
            {
                // Doing another start() will potentially cause a double purchase.
                if (mIsInAppCheckoutInProgress)
                {
                    return;
                }

                // no commitment trial for driver protect
                if (Features.isEnabled(mFragment.getContext(), "premiumNoCommitment", mCircle.getId())
                        && mPremiumTier == PremiumTier.TIER_2
                        && Features.get(mFragment.getContext(), "premiumNoCommitStatus", mCircle.getId()) <= 0)
                {
                    mIsInAppCheckoutInProgress = true;
                    // The request runs on the io scheduler and reports on the main thread;
                    // doFinally clears the in-progress flag after either outcome.
                    Life360Platform.getInterface(mFragment.getContext()).premiumPurchaseNoCommitment(mCircle.getId(), "no_commit_trial", "month",
                            "4")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception
                        {
                            mIsInAppCheckoutInProgress = false;
                        }
                    })
                    .subscribe(new CompletableObserver()
                    {
                        Disposable disposable;

                        @Override
                        public void onSubscribe(Disposable d)
                        {
                            disposable = d;
                        }

                        @Override
                        public void onComplete()
                        {
                            // The outcome flags are set after the success handling, so
                            // onResumeHandler can replay the success path if the fragment was
                            // paused.
                            handlePurchaseSuccess(getSkuId());
                            dispose();
                            mPremiumPurchased = true;
                            mValidationSucceeded = true;
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            // An error only shows a toast; the listener is not told, and the
                            // in-progress flag is cleared by doFinally.
                            Toast.makeText(mFragment.getContext(), R.string.failed_communication, Toast.LENGTH_SHORT).show();
                            dispose();
                        }

                        private void dispose()
                        {
                            if (disposable != null && !disposable.isDisposed())
                            {
                                disposable.dispose();
                            }
                        }
                    });
                }
                else if (mBillingService == null || mPremiumStatus == null)
                {
                    // call again later to startCheckout
                    if (!mPremiumStatusPending && mPremiumStatus == null)
                    {
                        getPremiumStatus();
                    }
                    showCheckoutPendingDialog();
                    mIsCheckoutPending = true;
                    return;
                }
                else
                {
                    // goto checkout
                    mIsCheckoutPending = false;
                    hideCheckoutPendingDialog();

                    // When subscriptions are unsupported, nothing is started, so the retry dialog
                    // at the end offers the credit-card path or another bind.
                    if (mIsInAppBillingSupported)
                    {

                        // Despite its name this holds the store product ID for the selected plan
                        // and tier, not the premium SKU ID.
                        String skuId = getProductId(mPlanType, mPremiumStatus);

                        // check the product is available and not already purchased
                        boolean isValid = !TextUtils.isEmpty(skuId) && isValidProduct(skuId);
                        boolean isPurchased = isValid && isPurchasedProduct(skuId);

                        // An unavailable or already-owned product only records analytics; the
                        // in-progress flag stays false, so the retry dialog follows.
                        if (!isValid || isPurchased)
                        {
                            if (!isValid)
                            {
                                Analytics.trackEvent("inappbilling-unavailable-item-unavailable");
                            }
                            else
                            {
                                Analytics.trackEvent("inappbilling-unavailable-item-already-owned");
                            }
                        }
                        else
                        {
                            // A product picked only as a no-trial fallback triggers a warning
                            // first; OK sets isNoTrialPurchase and calls startCheckout again,
                            // which then skips this warning, while any other dismissal reports a
                            // cancel.
                            if (!isNoTrialPurchase && noTrialProducts.contains(skuId))
                            {
                                AlertDialog dialog = new AlertDialog.Builder(mFragment.getActivity()).setMessage(R.string.no_more_trials).setPositiveButton(
                                        R.string.ok_caps, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                isNoTrialPurchase = true;
                                                isContinuePayment = true;
                                                startCheckout();
                                            }
                                        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).create();

                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        if (!isContinuePayment && mIabListener != null)
                                        {
                                            mIabListener.purchaseCancelled();
                                        }
                                        isContinuePayment = false;
                                    }
                                });

                                dialog.show();
                                mIsInAppCheckoutInProgress = false;
                                return;
                            }
                            else
                            {
                                // Reset so that a later purchase of a no-trial product warns
                                // again.
                                isNoTrialPurchase = false;
                            }

                            try
                            {

                                Bundle buyIntentBundle = null;

                                String packageName = getPackageName();
                                mPayload = SessionManager.getInstance(mFragment.getActivity()).getUserId();

                                // An owned record for this circle turns the purchase into an
                                // upgrade of that record, with the checks below.
                                PremiumStatus.Owned originalPurchaser = getOwnedProduct(mPremiumStatus, mCircle.getId());
                                if (originalPurchaser != null)
                                {
                                    Logger.info(LOG_TAG, "Purchaser ID: " + originalPurchaser.getOwnerId());
                                    Logger.info(LOG_TAG, "Purchased Product ID: " + originalPurchaser.getProductId());
                                    Logger.info(LOG_TAG, "Type: " + originalPurchaser.getType());

                                    // Another member owns a subscription bought through one of the
                                    // two app stores checked here, so only that member can
                                    // upgrade; the dialog names the member when found in the
                                    // circle, and the package label depends on whether the
                                    // circle's SKU is PLUS2.
                                    if (!TextUtils.equals(originalPurchaser.getOwnerId(), SessionManager.getInstance(mFragment.getActivity()).getUserId())
                                            && (TextUtils.equals("apple", originalPurchaser.getType())
                                                    || TextUtils.equals("google", originalPurchaser.getType())))
                                    {
                                        // Premium was purchased in an app store by another member,
                                        // who must do the upgrade.
                                        Analytics.trackEvent("premium-inapp-upgradefail-nonsubscriber");
                                        String package_level = TextUtils.equals(mCircle.getSkuId(), PremiumInAppBillingManager.PLUS2_SKU_ID) ? mFragment.getString(
                                                R.string.premium_promo_plus_tier) : mFragment.getString(R.string.premium_upsell_title_premium);
                                        FamilyMember purchaseMember = CircleManager.getInstance(mFragment.getActivity()).getFamilyMember(mCircle.getId(),
                                                originalPurchaser.getOwnerId());
                                        if (purchaseMember != null)
                                        {
                                            AlertDialog alertDialog = new AlertDialog.Builder(mFragment.getActivity()).setTitle(
                                                    mFragment.getString(R.string.upgrade_original_purchaser_title_new, mFragment.getString(
                                                            R.string.premium_driver_protect))).setMessage(
                                                    mFragment
                                                    .getString(R.string.upgrade_original_purchaser_message, package_level, purchaseMember.getFirstName()))
                                                    .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            // ignore
                                                        }
                                                    }).create();
                                            alertDialog.show();
                                        }

                                        if (mIabListener != null)
                                        {
                                            mIabListener.purchaseCancelled();
                                        }

                                        // allow purchases again
                                        mIsInAppCheckoutInProgress = false;
                                        return;
                                    }
                                    else if (TextUtils.equals("apple", originalPurchaser.getType()))
                                    {
                                        if (mIabListener != null)
                                        {
                                            mIabListener.purchaseCancelled();
                                        }

                                        AlertDialog alertDialog = new AlertDialog.Builder(mFragment.getActivity()).setTitle(
                                                mFragment.getString(R.string.upgrade_original_purchaser_title_new, mFragment.getString(
                                                        R.string.premium_driver_protect))).setMessage(R.string.upgrade_apple_message)
                                                .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        // ignore
                                                    }
                                                }).create();
                                        alertDialog.show();

                                        // allow purchases again
                                        mIsInAppCheckoutInProgress = false;
                                        return;
                                    }

                                    // Is subscription upgrade supported?   
                                    int response = mBillingService.isBillingSupported(5, packageName, PRODUCT_TYPE);
                                    if (response != 0)
                                    {
                                        Analytics.trackEvent("premium-inapp-upgradefail-notsupported");
                                        if (mIabListener != null)
                                        {
                                            mIabListener.purchaseCancelled();
                                        }
                                        AlertDialog alertDialog = new AlertDialog.Builder(mFragment.getActivity()).setTitle(R.string.upgrade_not_supported_title)
                                                .setMessage(R.string.upgrade_not_supported_message).setPositiveButton(R.string.ok_caps,
                                                        new DialogInterface.OnClickListener()
                                                        {
                                                            @Override public void onClick(DialogInterface dialog, int which) { }
                                                        }).create();
                                        alertDialog.show();
                                        // allow purchases again
                                        mIsInAppCheckoutInProgress = false;
                                        return;
                                    }

                                    // Upgrade from the owned product

                                    if (TextUtils.isEmpty(originalPurchaser.getProductId()))
                                    {
                                        buyIntentBundle = mBillingService.getBuyIntent(3, packageName, skuId, PRODUCT_TYPE, mPayload);
                                    }
                                    else if (originalPurchaser.getSkuId().equals(getSkuId()) && (mPlanType == PlanType.MONTH)
                                            && (TextUtils.isEmpty(originalPurchaser.getPeriod()) || originalPurchaser.isYearly()))
                                    {
                                        Analytics.trackEvent("premium-same-sku-purchase");
                                        // Don't allow re-purchase of same Product ID for
                                        // Ex. 1st or 2nd SKU buying Month after upgrading to Year
                                        mIsInAppCheckoutInProgress = false;
                                        return;
                                    }
                                    else
                                    {
                                        // The owned product ID is passed as the one to replace, so
                                        // the store switches that subscription to skuId.
                                        List<String> oldSkus = new ArrayList<>();
                                        oldSkus.add(originalPurchaser.getProductId());
                                        buyIntentBundle = mBillingService.getBuyIntentToReplaceSkus(5, packageName, oldSkus, skuId, PRODUCT_TYPE, mPayload);
                                    }
                                }
                                else
                                {
                                    buyIntentBundle = mBillingService.getBuyIntent(3, packageName, skuId, PRODUCT_TYPE, mPayload);
                                }

                                // A null bundle from the service is not checked here; a non-zero
                                // response code leaves the flag false, which leads to the retry
                                // dialog below.
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                int response = buyIntentBundle.getInt("RESPONSE_CODE");

                                Logger.info(LOG_TAG, "In-App Billing Response Code: " + response);
                                triggerMetricForResponse(response);

                                // The result arrives later through onActivityResultHandler with
                                // request code 9876.
                                if (response == 0)
                                {
                                    // the result arrives in onActivityResultHandler() with request code 9876
                                    mFragment.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                            9876, new Intent(), 0, 0, 0);
                                    // mark the checkout as in progress so onActivityResultHandler() handles the result
                                    mIsInAppCheckoutInProgress = true;

                                }

                            }
                            catch (RemoteException e)
                            {
                                Logger.error(LOG_TAG, "Checkout Exception:", e);
                                mIsInAppCheckoutInProgress = false;
                            }
                            catch (IntentSender.SendIntentException e)
                            {
                                Logger.error(LOG_TAG, "Checkout Exception:", e);
                                mIsInAppCheckoutInProgress = false;
                            }
                        }
                    }
                }

                // Reached after the no-commitment request, a started buy intent or a failed
                // attempt; only a running checkout records the plan analytics, and everything else
                // offers the retry dialog.
                if (mIsInAppCheckoutInProgress)
                {
                    if (mPlanType == PlanType.MONTH)
                    {
                        Analytics.trackEvent("premium-inapp-monthly", "productID", getProductIdMetric());
                    }
                    else if (mPlanType == PlanType.YEAR)
                    {
                        Analytics.trackEvent("premium-inapp-annually", "productID", getProductIdMetric());
                    }
                }
                else
                {
                    // Show retry dialog
                    showRetryDialog();
                }
            }
        }
    }

    /**
     * Returns the first owned record whose circle ID equals circleId, or null; status must not be
     * null since getOwned() is called on it directly.
     */
    public static Owned getOwnedProduct(PremiumStatus status, String circleId)
    {
        ArrayList<Owned> sOwns = status.getOwned();
        if (sOwns != null)
        {
            for (Owned o : sOwns)
            {
                if (TextUtils.equals(o.getCircleId(), circleId))
                {
                    return o;
                }
            }
        }
        return null;
    }

    /**
     * Prefers the activity's package name and falls back to the fragment's context, giving null
     * when the fragment is detached from both.
     */
    private String getPackageName()
    {
        String packageName = mFragment.getActivity() != null ? mFragment.getActivity().getPackageName() : null;
        if (packageName == null)
        {
            packageName = mFragment.getContext() != null ? mFragment.getContext().getPackageName() : null;
        }
        return packageName;
    }

    /**
     * Any earlier progress dialog is hidden first so only one is shown; the dialog is
     * indeterminate and cancellable, and cancelling it drops the deferred checkout and reports a
     * cancel.
     */
    private void showCheckoutPendingDialog()
    {
        hideCheckoutPendingDialog();
        mCheckoutPendingDialog = ProgressDialog.show(mFragment.getActivity(), null, mFragment.getString(R.string.loading), true, true,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        synchronized (sCheckoutLock)
                        {
                            mIsCheckoutPending = false;
                            if (mIabListener != null)
                            {
                                mIabListener.purchaseCancelled();
                            }
                        }
                    }
                });
    }

    /**
     * Only dismisses; the reference is kept and replaced on the next show.
     */
    private void hideCheckoutPendingDialog()
    {
        if (mCheckoutPendingDialog != null)
        {
            if (mCheckoutPendingDialog.isShowing())
            {
                mCheckoutPendingDialog.dismiss();
            }
        }
    }

    /**
     * A product is valid only when the service is bound and a details query for that single ID
     * returns code 0 with exactly one entry. Example: an ID unknown to the store returns an empty
     * list and gives false; a RemoteException also gives false.
     */
    private boolean isValidProduct(String skuId)
    {
        boolean isValid = true;
        if (TextUtils.isEmpty(skuId))
        {
            isValid = false;
        }
        if (TextUtils.isEmpty(skuId))
        {
            isValid = false;
        }
        else
        {
            if (mBillingService == null)
            {
                isValid = false;
            }

            if (isValid)
            {
                // Validate the skuId using getSkuDetails,
                // a valid product returns exactly one detail entry
                Bundle querySkus = new Bundle();
                ArrayList<String> products = new ArrayList<>(1);
                products.add(skuId);
                querySkus.putStringArrayList("ITEM_ID_LIST", products);

                try
                {
                    Bundle skuDetails = mBillingService.getSkuDetails(3, getPackageName(), PRODUCT_TYPE, querySkus);

                    if (skuDetails.getInt("RESPONSE_CODE") == 0)
                    {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        if (responseList.size() != 1)
                        {
                            isValid = false;
                        }
                    }
                    else
                    {
                        isValid = false;
                    }
                }
                catch (RemoteException e)
                {
                    // service no longer available
                    isValid = false;
                }

            }

        }

        return isValid;
    }

    private boolean isPurchasedProduct(String skuId)
    {
        return isPurchasedProduct(skuId, null);
    }

    /**
     * Recursively pages the owned subscriptions: true only when skuId appears on some page, false
     * when the service is unbound, a response code is non-zero, a RemoteException occurs or the
     * last page lacks it. Example: not on page one but a continuation token exists, so page two is
     * checked with that token.
     */
    private boolean isPurchasedProduct(String skuId, String continuationToken)
    {
        boolean isValid = true;
        if (TextUtils.isEmpty(skuId))
        {
            isValid = false;
        }
        if (TextUtils.isEmpty(skuId))
        {
            isValid = false;
        }
        else
        {
            if (mBillingService == null)
            {
                isValid = false;
            }

            if (isValid)
            {
                isValid = false;

                try
                {
                    Bundle skuDetails = mBillingService.getPurchases(3, getPackageName(), PRODUCT_TYPE, continuationToken);

                    if (skuDetails.getInt("RESPONSE_CODE") == 0)
                    {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        String nextToken = skuDetails.getString("INAPP_CONTINUATION_TOKEN");

                        if (responseList.contains(skuId))
                        {
                            isValid = true;
                        }
                        else if (!TextUtils.isEmpty(nextToken))
                        {
                            return isPurchasedProduct(skuId, nextToken);
                        }
                    }
                }
                catch (RemoteException e)
                {
                    // service no longer available
                }

            }

        }

        return isValid;
    }

    /**
     * Sends one analytics event per known buy-intent response code; codes not listed, such as 1 or
     * 2, send nothing.
     */
    private void triggerMetricForResponse(int response)
    {
        switch (response)
        {
        case 0:
            Analytics.trackEvent("inappbilling-available");
            break;
        case 4:
            Analytics.trackEvent("inappbilling-unavailable-item-unavailable");
            break;
        case 5:
            Analytics.trackEvent("inappbilling-unavailable-developer-error");
            break;
        case 3:
            Analytics.trackEvent("inappbilling-unavailable");
            break;
        case 7:
            Analytics.trackEvent("inappbilling-unavailable-item-already-owned");
            break;
        case 6:
            Analytics.trackEvent("inappbilling-unavailable-unknown-error");
            break;
        default:
            break;
        }
    }

    private PremiumTier getPremiumTier()
    {
        return mPremiumTier;
    }

    /**
     * planType must not be null, since a switch on a null enum throws; NONE, INVALID or any other
     * plan type gives null. Example: YEAR with TIER_1 returns the status's yearly product for
     * TIER_1.
     */
    private String getProductId(CheckoutPremium.PlanType planType, PremiumStatus status)
    {
        String productId = null;

        switch (planType)
        {
        case YEAR:
            productId = status.getYearlyProductId(getPremiumTier());
            break;

        case MONTH:
            productId = status.getMonthlyProductId(getPremiumTier());
            break;

        default:
            break;
        }

        return productId;
    }

    /**
     * Null-safe form of getProductId for analytics: it returns null instead of failing when no
     * plan or status is set.
     */
    public String getProductIdMetric()
    {
        String productId = null;
        if (mPlanType != null && mPremiumStatus != null)
        {
            productId = getProductId(mPlanType, mPremiumStatus);
        }
        return productId;
    }

    /**
     * Opens the credit-card checkout fragment with the plan, SKU, prices, trial days and locale of
     * the current tier; mPremiumStatus must not be null here. A circle whose subscription was
     * bought through Play gets a message and a cancel instead.
     */
    private void startCreditCardCheckout()
    {
        PlanType planType = PlanType.INVALID;
        PlanType nonePlanType = PlanType.NONE;

        Owned originalPurchaser = getOwnedProduct(mPremiumStatus, mCircle.getId());

        if (originalPurchaser != null && TextUtils.equals("google", originalPurchaser.getType()))
        {
            // Premium for this circle was purchased with Google Play
            AlertDialog alertDialog = new AlertDialog.Builder(mFragment.getActivity()).setTitle(
                    mFragment.getString(R.string.upgrade_original_purchaser_title_new, mFragment.getString(R.string.premium_driver_protect)))
                    .setMessage(R.string.upgrade_google_message).setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // ignore
                        }
                    }).create();
            alertDialog.show();

            if (mIabListener != null)
            {
                mIabListener.purchaseCancelled();
            }
            return;
        }

        // The result comes back through onActivityResultHandler under
        // REQUEST_CODE_PREMIUM_CHECKOUT.
        PremiumCheckoutFragment.startForResult(mFragment, REQUEST_CODE_PREMIUM_CHECKOUT, mPlanType, getSkuId(),
                mPremiumStatus.getMonthPriceForPremiumTier(mPremiumTier), mPremiumStatus.getYearPriceForPremiumTier(mPremiumTier), mPremiumTier,
                mPremiumStatus.getMonthTrialDaysForPremiumTier(mPremiumTier), mPremiumStatus.getYearTrialDaysForPremiumTier(mPremiumTier),
                mPremiumStatus.getLocaleForPremiumTier(mPremiumTier));
    }

    /**
     * The OK button switches to the credit-card checkout and sets isStartCC so the dismiss
     * listener, which runs after the click, does not also report a cancel.
     */
    private void showInAppBillingFailureDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(mFragment.getActivity()).setMessage(R.string.error_during_in_app_billing).setPositiveButton(
                R.string.okay, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startCreditCardCheckout();
                        isStartCC = true;
                    }
                }).create();

        if (mIabListener != null)
        {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (!isStartCC)
                    {
                        mIabListener.purchaseCancelled();
                    }
                    isStartCC = false;
                }
            });
        }
        alertDialog.show();
    }

    /**
     * The dialog is built once and reused; it is shown only when not already visible, and every
     * call reports a cancel to the listener.
     */
    private void showVerificationFailureDialog()
    {
        if (verifyFailedDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
            builder.setMessage(R.string.verification_failed);
            builder.setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // ignore
                }
            });
            verifyFailedDialog = builder.create();
        }

        if (!verifyFailedDialog.isShowing())
        {
            verifyFailedDialog.show();
        }
        if (mIabListener != null)
        {
            mIabListener.purchaseCancelled();
        }
    }

    /**
     * The credit-card button has no click action of its own: the dismissal it causes runs the
     * retry dialog's dismiss listener, which starts the credit-card checkout.
     */
    private AlertDialog.Builder getRetryBuilder()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
        builder.setMessage(R.string.iap_how_to_pay);
        builder.setNegativeButton(R.string.credit_card, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        builder.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Unbinds and rebinds the main connection; with mIsCheckoutPending set, the new
                // connection's callback calls startCheckout again, and userSelectedRetry keeps the
                // dismiss listener from starting the credit-card checkout.
                destroy();
                mFragment.getActivity().bindService(PremiumStatus.getServiceIntent(), mBillingServiceConnection, Context.BIND_AUTO_CREATE);
                numRetries++;
                userSelectedRetry = true;
                mIsCheckoutPending = true;
            }
        });
        return builder;
    }

    /**
     * The dialog is built once; a call while it is visible does nothing. After the first Play
     * retry, numRetries is 1 and the text and buttons change to the try-again form.
     */
    private void showRetryDialog()
    {
        if (retryDialog == null || !retryDialog.isShowing())
        {
            if (retryDialog == null)
            {
                retryDialog = getRetryBuilder().create();
                retryDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Start credit card checkout if not explicitly
                        // clicked on try again
                        if (!userSelectedRetry)
                        {
                            startCreditCardCheckout();
                        }
                        userSelectedRetry = false;
                    }
                });
            }

            if (numRetries == 1)
            {
                retryDialog.setMessage(mFragment.getString(R.string.iap_try_again));
                retryDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.no);
                retryDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.yes);
            }
            // Do not show dialog if the activity is finished
            if (mFragment.getActivity() != null && !mFragment.getActivity().isFinishing())
            {
                retryDialog.show();
            }

        }

    }

    /**
     * TIER_2 returns the lite monthly default when premiumDpLite is enabled for any circle and the
     * driver-protect default otherwise; every other tier, null included, returns the PLUS2
     * default. Example: TIER_2 without the flag gives 7.99, TIER_1 gives 2.99.
     */
    public static double getDefaultMonthlyPrice(PremiumTier tier, Context context)
    {
        if (tier == PremiumTier.TIER_2)
        {
            if (Features.isEnabledForAnyCircle(context, "premiumDpLite"))
            {
                return DRIVER_PROTECT_LITE_SKU_DEFAULT_MONTHLY_PRICE;
            }
            else
            {
                return PremiumInAppBillingManager.DRIVER_PROTECT_SKU_DEFAULT_MONTHLY_PRICE;
            }
        }
        else
        {
            return PremiumInAppBillingManager.PLUS2_SKU_DEFAULT_MONTHLY_PRICE;
        }
    }

    /**
     * Same choice as getDefaultMonthlyPrice for yearly prices: 49.99 with the lite flag or 69.99
     * without it for TIER_2, and 24.99 for every other tier.
     */
    public static double getDefaultYearlyPrice(PremiumTier tier, Context context)
    {
        if (tier == PremiumTier.TIER_2)
        {
            if (Features.isEnabledForAnyCircle(context, "premiumDpLite"))
            {
                return DRIVER_PROTECT_LITE_SKU_DEFAULT_YEARLY_PRICE;
            }
            else
            {
                return PremiumInAppBillingManager.DRIVER_PROTECT_SKU_DEFAULT_YEARLY_PRICE;
            }
        }
        else
        {
            return PremiumInAppBillingManager.PLUS2_SKU_DEFAULT_YEARLY_PRICE;
        }

    }

    /**
     * Maps a circle's SKU ID to an analytics tag: an empty SKU gives "not_premium" and "1" to "4"
     * give their tags, while a null circle or any other SKU, such as the lite SKU "5", gives null.
     */
    public static String getPremiumTag(Circle circle)
    {
        if (circle != null)
        {
            String premiumSkuId = circle.getSkuId();

            if (TextUtils.isEmpty(premiumSkuId))
            {
                return "not_premium";
            }
            else if (PremiumInAppBillingManager.PREMIUM_SKU_ID.equals(premiumSkuId))
            {
                return "legacy_premium_sku_1";
            }
            else if (PremiumInAppBillingManager.PLUS_SKU_ID.equals(premiumSkuId))
            {
                return "intl_plus_sku_2";
            }
            else if (PremiumInAppBillingManager.PLUS2_SKU_ID.equals(premiumSkuId))
            {
                return "plus_sku_3";
            }
            else if (PremiumInAppBillingManager.DRIVER_PROTECT_SKU_ID.equals(premiumSkuId))
            {
                return "driver_protect_sku_4";
            }
        }

        return null;
    }

    /**
     * Returns the percentage saved by the yearly plan against twelve monthly payments, rounded
     * half-up to two decimals, or null when either price does not parse or is zero. Example:
     * "$2.99" and "$24.99" in Locale.US give 35.88 for the year, (35.88 - 24.99) / 35.88 * 100 =
     * 30.35. A yearly price above twelve monthly prices gives a negative value.
     */
    public static BigDecimal calcYearlySavings(Locale locale, String monthlyPrice, String yearlyPrice)
    {
        double monthly = parseNumberFromPrice(locale, monthlyPrice);
        double yearly = parseNumberFromPrice(locale, yearlyPrice);
        BigDecimal savings = null;
        if (monthly > 0.0 && yearly > 0.0)
        {
            // savings in percent compared to paying monthly for a year
            double monthlyForYear = monthly * 12.0;
            savings = new BigDecimal((monthlyForYear - yearly) / monthlyForYear * 100.0).setScale(2, RoundingMode.HALF_UP);
        }
        return savings;
    }

    /**
     * Returns the yearly price divided by twelve as a currency string, or null when it does not
     * parse. A dollar price is formatted with US currency in the locale's language; other prices
     * use the locale's currency. Example: "$24.99" in Locale.US gives 2.0825, formatted as
     * "$2.08".
     */
    public static String getMonthlyPriceForYearlyPlan(Locale locale, String yearlyPrice)
    {
        double price = parseNumberFromPrice(locale, yearlyPrice);
        String formattedPrice = null;
        if (price >= 0.0)
        {
            NumberFormat currencyFormat;
            // dollar prices are formatted as US currency
            if (!yearlyPrice.contains("$") && !yearlyPrice.contains("USD"))
            {
                currencyFormat = NumberFormat.getCurrencyInstance(locale);
            }
            else
            {
                currencyFormat = NumberFormat.getCurrencyInstance(new Locale(locale.getLanguage(), "US"));
            }
            currencyFormat.setMinimumFractionDigits(2);
            formattedPrice = currencyFormat.format(price / 12.0);
        }
        return formattedPrice;
    }

    /**
     * Re-formats a price string in the same currency rules as getMonthlyPriceForYearlyPlan without
     * dividing; an unparsable string gives null. Example: "$24.99" in Locale.US gives "$24.99".
     */
    public static String getCurrencyFormattedPrice(Locale locale, String priceText)
    {
        double price = parseNumberFromPrice(locale, priceText);
        String formattedPrice = null;
        if (price >= 0.0)
        {
            NumberFormat currencyFormat;
            // dollar prices are formatted as US currency
            if (!priceText.contains("$") && !priceText.contains("USD"))
            {
                currencyFormat = NumberFormat.getCurrencyInstance(locale);
            }
            else
            {
                currencyFormat = NumberFormat.getCurrencyInstance(new Locale(locale.getLanguage(), "US"));
            }
            currencyFormat.setMinimumFractionDigits(2);
            formattedPrice = currencyFormat.format(price);
        }
        return formattedPrice;
    }

    /**
     * Parses a price string, returns -1 if it can't be parsed.
     */
    public static double parseNumberFromPrice(Locale locale, String priceText)
    {
        // The -1 result marks failure, so the formatting helpers treat any negative value as
        // unparsable; a null locale or text also gives -1.
        double price = -1.0;
        if (locale != null && priceText != null)
        {
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
            currencyFormat.setMinimumFractionDigits(2);
            Number number;
            try
            {
                // The locale's currency format is tried first, so a string written as that locale
                // shows prices parses directly.
                number = currencyFormat.parse(priceText);
            }
            catch (ParseException e)
            {
                // strip currency markers and parse as a plain US number
                String plainPrice = priceText.replace("$", "").replace("USD", "").replace("US", "")
                        .replace(currencyFormat.getCurrency().getSymbol(), "")
                        .replace(currencyFormat.getCurrency().getSymbol(locale), "").replace(" ", "")
                        .replace(",", ".");
                NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("en", "US"));
                numberFormat.setMinimumFractionDigits(2);
                try
                {
                    number = numberFormat.parse(plainPrice);
                }
                catch (ParseException e1)
                {
                    return price;
                }
            }
            price = number.doubleValue();
        }
        return price;
    }

    /**
     * Inner task that posts the purchase token to the server in the background and, on completion,
     * updates the outer manager's flags and dialogs, so it must run while the outer fragment is
     * usable.
     */
    public class VerifyPurchaseTask extends DepreciatedProgressAsyncTask<Void, Void, Exception>
    {
        private final Context aContext;
        private final PlanType aPlanType;
        private final String aProductId;
        private final String aSkuId;
        private final String aPurchaseToken;

        public VerifyPurchaseTask(Context context, PlanType planType, String productId, String skuId, String sPurchaseToken)
        {
            super(context, R.string.wait_txt, false);
            // The application context is kept for the background call, while the constructor's
            // context goes to the superclass.
            aContext = context.getApplicationContext();
            aPlanType = planType;
            aProductId = productId;
            aSkuId = skuId;
            aPurchaseToken = sPurchaseToken;
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            //We need to retry the validation. Incase of failures, store the purchase_token
            //
            //For 3 attempts, we will wait 5,10,20 seconds for sending transaction to the server
            int waitTime = 5000;
            for (int i = 0; i < PremiumInAppBillingManager.MAX_VALIDATION_RETRIES; i++)
            {
                try
                {
                    // Any success returns null at once, which onComplete treats as a validated
                    // purchase.
                    CheckoutPremium.sendInApp(aContext, aPlanType, aProductId, aSkuId, aPurchaseToken);
                    // if call succeeds, just return null
                    return null;
                }
                catch (ApiException | JSONException e)
                {
                    // for api or JSON errors, do not retry
                    return e;
                }
                catch (Exception e)
                {
                    // Other exceptions wait before the next attempt, doubling the wait each time;
                    // the wait also runs after the third attempt, before the credentials are
                    // saved.
                    DensityUtils.sleep(waitTime);
                    waitTime = waitTime * 2;

                    if (i == MAX_VALIDATION_RETRIES - 1)
                    {
                        // After the last attempt the credentials are saved with this circle's ID,
                        // so the next init() for the same circle runs a new task for them.
                        CheckoutCredentials cc = new CheckoutCredentials(mCircle.getId(), PlanType.getPlanString(aPlanType), aProductId, aSkuId,
                                aPurchaseToken);

                        String jsonCheckout = new Gson().toJson(cc);
                        SharedPreferences sp = mFragment.getActivity().getSharedPreferences(FILE_PREMIUM_STATUS_RESPONSE, Context.MODE_PRIVATE);
                        // Store failed purchase and purchase token
                        Set<String> oldPurchases = sp.getStringSet(PREMIUM_PURCHASE_FAILURE_KEY, null);
                        // A new set is written instead of adding to the one returned by
                        // getStringSet, which must not be changed in place; earlier entries are
                        // merged in.
                        Set<String> newPurchases = new HashSet<>();
                        newPurchases.add(jsonCheckout);
                        if (oldPurchases != null)
                        {
                            newPurchases.addAll(oldPurchases);
                        }
                        sp.edit().putStringSet(PREMIUM_PURCHASE_FAILURE_KEY, newPurchases).apply();
                        return e;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onComplete(Exception e)
        {
            // Runs after every task, including those init() starts, so the last task to finish
            // sets the outcome flags and clears the re-verification block on startCheckout.
            mIsInAppCheckoutInProgress = false;
            mPremiumPurchased = true;
            mValidationSucceeded = (e == null);
            isVerifyFailedPurchase = false;
            if (e == null)
            {
                Analytics.trackEvent("premium-new-confirm");
                // Analytics record the product ID, the SKU and whether the plan was monthly or
                // yearly.
                Analytics.trackEvent("premium-inapp-success", "productID", getProductIdMetric(), "sku_id", aSkuId, "package",
                        aPlanType == CheckoutPremium.PlanType.MONTH ? "month" : "year");
                // Success
                handlePurchaseSuccess(aSkuId);
            }
            else
            {
                // Failed
                if (e instanceof CheckoutPremium.PremiumAlreadyPurchasedException)
                {
                    mAlreadyPurchasedError = true;
                }
                Logger.warn(LOG_TAG, e.getLocalizedMessage());
                Analytics.trackEvent("premium-inapp-lostconnection");
                // Dialogs are shown only while the fragment is resumed; otherwise onResumeHandler
                // shows them from the flags set above.
                if (mFragment.isResumed())
                {
                    if (mAlreadyPurchasedError)
                    {
                        showValidationFailureDialog();
                    }
                    else
                    {
                        showVerificationFailureDialog();
                    }
                }
            }

        }
    }

}
