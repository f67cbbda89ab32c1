/*
 * Presents a card checkout form for a premium subscription and submits the entered name, card
 * number and expiry in the background. startForResult packs the plan, prices, tier, trial days and
 * country into arguments, which onCreate reads into fields. onCreateView builds the title,
 * description, price tabs, savings label and disclaimer from those fields, and wires the submit
 * button to validate input and run a CheckoutTask. The task sends the details and refreshes
 * circles; its onComplete sets mPurchased and either finishes with RESULT_OK and opens a landing
 * screen, or shows an error toast. mIsMonthlyPayment is shared by the tabs, the submit handler and
 * the task's analytics.
 */
package com.miritec.android.premium.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.premium.CheckoutPremium;
import com.miritec.android.premium.CheckoutPremiumInfo;
import com.miritec.android.premium.MonthYearDialog;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.utils.ActivityTracker;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;
import com.miritec.utils360.checks.Preconditions;

import java.math.BigDecimal;
import java.util.Locale;

public class PremiumCheckoutFragment extends Life360Fragment {

    protected static final String LOG_TAG = "PremiumCheckoutActivity";

    /**
     * Bundle keys shared by startForResult and onCreate; a value written under one key is read
     * back under the same key.
     */
    private static final String EXTRA_CHECKOUT_TYPE = "EXTRA_CHECKOUT_TYPE";
    private static final String EXTRA_SKU_ID = "EXTRA_SKU_ID";
    private static final String EXTRA_MONTHLY_PRICE = "EXTRA_MONTHLY_PRICE";
    private static final String EXTRA_YEARLY_PRICE = "EXTRA_YEARLY_PRICE";
    private static final String EXTRA_PREMIUM_TIER = "EXTRA_PREMIUM_TIER";
    private static final String EXTRA_MONTHLY_TRIAL_DAYS = "EXTRA_MONTHLY_TRIAL_DAYS";
    private static final String EXTRA_YEARLY_TRIAL_DAYS = "EXTRA_YEARLY_TRIAL_DAYS";
    private static final String EXTRA_LOCALE = "EXTRA_LOCALE";

    private EditText date_edit;
    private EditText name_edit;
    private EditText card_number_edit;
    private View mMainView;
    private String mSkuId;
    private PremiumInAppBillingManager.PremiumTier mPremiumTier;

    private String mMonthlyPrice;
    private String mYearlyPrice;
    /**
     * Trial days for each plan; only the one for the plan selected at creation appears in the
     * description.
     */
    private int monthlyTrialDays;
    private int yearlyTrialDays;
    private String localeCountry;
    /**
     * Request id for createDialog, which handles no other id.
     */
    private static final int DATE_DIALOG = 10;
    /**
     * Filled only by the MonthYearDialog listener; they stay empty until a date is picked and are
     * passed to the task as they are.
     */
    String exp_month = "", exp_year = "";

    /**
     * Set from the checkout type in onCreate, toggled by the two price tabs, and read at submit
     * time and in onComplete.
     */
    private boolean mIsMonthlyPayment = true;

    /**
     * Set only when a CheckoutTask finishes without error; onResume and onBackPressed then finish
     * with RESULT_OK.
     */
    private boolean mPurchased = false;

    private CheckoutPremium.PlanType mCheckoutType = CheckoutPremium.PlanType.MONTH;

    /**
     * An AsyncTask instance can execute only once, so submit runs it only while PENDING and
     * onComplete swaps in a new instance.
     */
    private CheckoutTask checkoutTask;

    /**
     * Starts the checkout screen; premiumTier may be null.
     */
    public static void startForResult(Fragment caller, int requestCode, CheckoutPremium.PlanType checkoutType,
                                      String skuId, String montlyPrice, String yearlyPrice, PremiumInAppBillingManager.PremiumTier premiumTier,
                                      int montlyPeriod, int yearlyPeriod, String locale) {
        Bundle args = new Bundle();
        // checkoutType must be non-null, since name() is called on it.
        args.putString(EXTRA_CHECKOUT_TYPE, checkoutType.name());
        args.putString(EXTRA_SKU_ID, skuId);
        args.putString(EXTRA_MONTHLY_PRICE, montlyPrice);
        args.putString(EXTRA_YEARLY_PRICE, yearlyPrice);
        // The tier key is left out when premiumTier is null, so onCreate leaves mPremiumTier null.
        if (premiumTier != null) {
            args.putString(EXTRA_PREMIUM_TIER, premiumTier.name());
        }
        args.putInt(EXTRA_MONTHLY_TRIAL_DAYS, montlyPeriod);
        args.putInt(EXTRA_YEARLY_TRIAL_DAYS, yearlyPeriod);
        args.putString(EXTRA_LOCALE, locale);
        MainFragmentActivity.startForResult(caller, PremiumCheckoutFragment.class, args, requestCode);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle  arguments = getArguments();
        // The fragment must be started with the arguments built by startForResult.
        Preconditions.checkArgument(arguments != null);
        // valueOf throws if the stored name matches no PlanType constant.
        mCheckoutType = CheckoutPremium.PlanType.valueOf(arguments.getString(EXTRA_CHECKOUT_TYPE));
        mIsMonthlyPayment = (mCheckoutType == CheckoutPremium.PlanType.MONTH);
        mSkuId = arguments.getString(EXTRA_SKU_ID);
        // A missing tier gives null, which later selects the default title, default prices and the
        // non-TIER_2 landing screen.
        String tier = getArguments().getString(EXTRA_PREMIUM_TIER);
        if (tier != null) {
            mPremiumTier = PremiumInAppBillingManager.PremiumTier.valueOf(tier);
        }
        mMonthlyPrice = arguments.getString(EXTRA_MONTHLY_PRICE);
        // Prices fall back to the tier's defaults when the caller passed null; they are kept as
        // strings because they are later both parsed and currency-formatted.
        if (mMonthlyPrice == null) {
            mMonthlyPrice = String.valueOf(PremiumInAppBillingManager.getDefaultMonthlyPrice(mPremiumTier, mActivity));
        }
        mYearlyPrice = arguments.getString(EXTRA_YEARLY_PRICE);
        if (mYearlyPrice == null) {
            mYearlyPrice = String.valueOf(PremiumInAppBillingManager.getDefaultYearlyPrice(mPremiumTier, mActivity));
        }
        // getInt yields 0 when a trial key is missing.
        monthlyTrialDays = arguments.getInt(EXTRA_MONTHLY_TRIAL_DAYS);
        yearlyTrialDays = arguments.getInt(EXTRA_YEARLY_TRIAL_DAYS);
        localeCountry = arguments.getString(EXTRA_LOCALE);
        // Created here so the submit handler's PENDING check always has an instance to test.
        checkoutTask = new CheckoutTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.premium_checkout_screen, null);
        mMainView.findViewById(R.id.submit_order_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        String error_format = "";
                        // Strips every non-digit, e.g. "4111 1111-1111 1111" becomes
                        // "4111111111111111".
                        String cc_number = card_number_edit.getText().toString().replaceAll("\\D", "");

                        // Checks run in order (name, card, expiry) and only the first failing
                        // message is shown; the expiry message appears only when both month and
                        // year are still empty.
                        if (TextUtils.isEmpty(name_edit.getText().toString())) {
                            error_format = PremiumCheckoutFragment.this.getResources().getString(R.string.premium_checkout_required_name);
                        } else if (TextUtils.isEmpty(cc_number) || !DensityUtils.isValidCardNumber(cc_number)) {
                            error_format = PremiumCheckoutFragment.this.getResources().getString(R.string.premium_checkout_required_valid_card_number);
                        } else if (TextUtils.isEmpty(exp_month) && TextUtils.isEmpty(exp_year)) {
                            error_format = PremiumCheckoutFragment.this.getResources().getString(R.string.premium_checkout_required_valid_expiration_date);
                        }
                        if (!TextUtils.isEmpty(error_format)) {
                            Toast.makeText(mActivity, error_format, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A running or finished task is not PENDING, so repeated taps during a
                        // purchase do nothing.
                        if (checkoutTask.getStatus() == AsyncTask.Status.PENDING) {
                            String plan_type;
                            if (mIsMonthlyPayment) {
                                plan_type = "month";
                                Analytics.track("premium-notinapp-monthly");
                            } else {
                                plan_type = "year";
                                Analytics.track("premium-notinapp-annually");
                            }
                            // Argument order must match the indices read in doInBackground: name,
                            // month, year, card digits, plan type, SKU.
                            checkoutTask.execute(
                                    name_edit.getText().toString(),
                                    exp_month,
                                    exp_year,
                                    cc_number,
                                    plan_type,
                                    mSkuId);
                        }
                    }
                }
        );

        date_edit = (EditText) mMainView.findViewById(R.id.expire);
        date_edit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Once the field is focused, this replaces its click listener. From then
                        // on taps open MonthYearDialog as well.
                        if (hasFocus) {
                            date_edit.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View arg0) {
                                    createDialog(DATE_DIALOG);
                                }
                            });
                            createDialog(DATE_DIALOG);
                        }
                    }
                }
        );

        name_edit = (EditText) mMainView.findViewById(R.id.cc_name);
        card_number_edit = (EditText) mMainView.findViewById(R.id.card_number);
        // Taps on the expiry field open the month/year picker through this listener as well as
        // through the one added on focus.
        mMainView.findViewById(R.id.expire).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        createDialog(DATE_DIALOG);
                    }
                }
        );

        // The active circle's name is used in the description text.
        Circle circle = mCirclesManager.getActiveCircle();

        String checkoutTitle;
        // A null tier or any tier other than TIER_1 and TIER_2 gets the generic checkout title.
        if (mPremiumTier == null) {
            checkoutTitle = getString(R.string.premium_checkout_title);
        } else {
            switch (mPremiumTier) {
                case TIER_1:
                    checkoutTitle = getString(R.string.try_prem, getString(R.string.premium_promo_plus_tier));
                    break;
                case TIER_2:
                    checkoutTitle = getString(R.string.try_prem, getString(R.string.premium_promo_driver_protect_tier));
                    break;
                default:
                    checkoutTitle = getString(R.string.premium_checkout_title);
                    break;
            }
        }
        TextView title = (TextView) mMainView.findViewById(R.id.premium_checkout_title);
        title.setText(checkoutTitle);
        // Uses the trial days of the plan selected at creation; the tab listeners do not change
        // this text.
        String desText = String.format(
                getString(R.string.premium_checkout_description),
                circle.getName(),
                mIsMonthlyPayment ? monthlyTrialDays : yearlyTrialDays
        );
        TextView des = (TextView) mMainView.findViewById(R.id.premium_checkout_description);
        // Html.fromHtml lets markup in the string resource render as styled text.
        des.setText(Html.fromHtml(desText));

        String text = getResources().getString(R.string.see_tos_for_details);
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        // The span makes the terms text a link that opens the terms intent; updateDrawState
        // removes the usual link underline.
        spannable.setSpan(new ClickableSpan() {
            @Override public void onClick(View view) {
                Logger.log(LOG_TAG, "link clicked");
                Analytics.track("premium-new-tos");
                startActivity(DensityUtils.getTosIntent());
            }

            @Override public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 0, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tosLink = (TextView) mMainView.findViewById(R.id.tos_link);
        tosLink.setText(spannable);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        tosLink.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView subTabMonthly = (TextView) mMainView.findViewById(R.id.subscription_tab_monthly);
        final TextView subTabYearly = (TextView) mMainView.findViewById(R.id.subscription_tab_yearly);
        final TextView subYearlySavings = (TextView) mMainView.findViewById(R.id.subscription_yearly_savings);
        final TextView disclaimerText = (TextView) mMainView.findViewById(R.id.disclaimerTextView);

        // The device language combined with the passed country picks the currency format for both
        // prices.
        Locale locale = new Locale(mActivity.getResources().getConfiguration().locale.getLanguage(), localeCountry);
        final String monthlyPriceFormatted = PremiumInAppBillingManager.getCurrencyFormattedPrice(locale, mMonthlyPrice);
        final String yearlyPriceFormatted = PremiumInAppBillingManager.getCurrencyFormattedPrice(locale, mYearlyPrice);
        // Percent saved by paying yearly versus twelve monthly payments, e.g. 4.99 monthly and
        // 49.99 yearly gives 100 - 49.99/59.88*100 ≈ 16.52; parseDouble throws if a price is not a
        // plain number.
        double savings = 100.00 - (Double.parseDouble(mYearlyPrice) / (Double.parseDouble(mMonthlyPrice) * 12.00) * 100.00);

        // By default select MONTHLY
        subTabMonthly.setSelected(true);
        subTabMonthly.setText(String.format(getString(R.string.cost_per_month), monthlyPriceFormatted));

        String yearlyText = String.format(getString(R.string.cost_per_year_savings), yearlyPriceFormatted, savings);
        // When the formatted text contains '(', the part before it becomes the tab label and the
        // savings go in a separate label computed by calcYearlySavings, which is hidden if that
        // returns null.
        int index = yearlyText.indexOf('(');
        if (index >= 0) {
            subTabYearly.setText(yearlyText.substring(0, index).trim());
            BigDecimal savingPercent = PremiumInAppBillingManager.calcYearlySavings(locale, monthlyPriceFormatted, yearlyPriceFormatted);
            if (savingPercent != null) {
                subYearlySavings.setVisibility(View.VISIBLE);
                // intValue truncates, so 16.52 percent is shown as 16.
                subYearlySavings.setText(this.mActivity.getResources().getString(R.string.save_percent, savingPercent.intValue()));
            } else {
                subYearlySavings.setVisibility(View.GONE);
            }
        } else {
            subYearlySavings.setVisibility(View.GONE);
            subTabYearly.setText(yearlyText);
        }

        disclaimerText.setText(String.format(getResources().getString(R.string.premium_checkout_disclaimer), monthlyPriceFormatted));

        // Each tab updates the selection states, the plan flag used at submit and the disclaimer;
        // the savings label is selected together with the yearly tab.
        subTabMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsMonthlyPayment = true;
                subTabMonthly.setSelected(true);
                subTabYearly.setSelected(false);
                subYearlySavings.setSelected(false);
                disclaimerText.setText(String.format(getResources().getString(R.string.premium_checkout_disclaimer), monthlyPriceFormatted));
            }
        });

        subTabYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsMonthlyPayment = false;
                subTabMonthly.setSelected(false);
                subTabYearly.setSelected(true);
                subYearlySavings.setSelected(true);
                disclaimerText.setText(String.format(getResources().getString(R.string.premium_checkout_disclaimer_year), yearlyPriceFormatted));
            }
        });

        // The monthly tab was selected by default above, so a yearly checkout type applies the
        // yearly state by simulating a tap.
        if (!mIsMonthlyPayment) {
            subTabYearly.performClick();
        }

        capitalizeFirstLetterOfEachWord((TextView) mMainView.findViewById(R.id.premium_checkout_select_text));
        capitalizeFirstLetterOfEachWord((TextView) mMainView.findViewById(R.id.premium_checkout_billing_info_text));
        return mMainView;
    }

    // Capitalizes the first letter of each word in the view's text
    private void capitalizeFirstLetterOfEachWord(TextView textView) {
        String text = textView.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String[] words = text.toLowerCase().split(" ");
        StringBuffer newTextBuffer = new StringBuffer();
        for (String word : words) {
            newTextBuffer.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(" ");
        }
        textView.setText(newTextBuffer.toString().trim());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A purchase that finished while the app was in the background skipped the success step in
        // onComplete, so it runs here.
        if (mPurchased) {
            showSuccessDialog();
        }
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().setTitle(getString(R.string.premium_title));
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean ret;
        // After a purchase, back finishes with RESULT_OK; otherwise it reports RESULT_CANCELED and
        // defers to the base handling.
        if (mPurchased) {
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
            ret = true;
        } else {
            mActivity.setResult(Activity.RESULT_CANCELED);
            ret = super.onBackPressed();
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }


    protected void createDialog(int id)
    {
        // The picked month and year are stored for submit, and the field shows the month, a slash
        // and the year with its first two characters dropped.
        switch (id) {
            case DATE_DIALOG:
                MonthYearDialog.MonthYearListener listener = new MonthYearDialog.MonthYearListener(){
                    public void onMonthYearChanged(String month,String year){
                        exp_month = month;
                        exp_year = year;
                        ((EditText)mMainView.findViewById(R.id.expire)).setText(exp_month+"/"+(exp_year.substring(2)));
                    }
                };
                MonthYearDialog mDialog = new MonthYearDialog(mActivity, listener);
                mDialog.show();
                break;
        }
    }

    @Override
    protected void invalidateData(Intent intent) {

    }

    @Override
    protected String[] getActionListenerList() {
        return new String[0];
    }

    /**
     * Sends checkout details off the main thread and returns the exception that stopped it, or
     * null on success; the base class is constructed with the activity and a
     * purchasing-in-progress message.
     */
    private class CheckoutTask extends DepreciatedProgressAsyncTask<String, Void, Exception> {

        public CheckoutTask() {
            super(mActivity, R.string.purchasing_in_progress);
        }

        @Override
        protected Exception doInBackground(String... strings) {
            CheckoutPremiumInfo info = new CheckoutPremiumInfo();
            info.billing_name = strings[0];
            info.card_exp_month = strings[1];
            info.card_exp_year = strings[2];
            info.card_number = strings[3];
            info.plan_type = strings[4];
            info.sku_id = strings[5];
            try {
                // Any exception from the send is logged and returned, so onComplete reports it
                // instead of treating the purchase as done.
                CheckoutPremium.send(mActivity, info);
            } catch (Exception e) {
                Logger.log(LOG_TAG, "Couldn't send checkout info", e);
                return e;
            }
            // Wait a second, then refresh the circles
            DensityUtils.sleep(1000);
            UpdateService.getAllCirclesBlocking(mActivity);
            return null;
        }

        @Override
        protected void onComplete(Exception error) {
            // mPurchased is only ever set to true here, never cleared.
            if (error == null) {
                mPurchased = true;
            }
            // Nothing is shown while the app is in the background; onResume runs the success step
            // later if the purchase succeeded.
            if (ActivityTracker.isAppForeground()) {
                if (mPurchased) {
                    Analytics.track("premium-new-confirm");
                    Analytics.track("premium-notinapp-success",
                            "sku_id", mSkuId,
                            "package", mIsMonthlyPayment ? "month" : "year");
                    showSuccessDialog();
                } else {
                    Analytics.track("premium-notinapp-fail");
                    // The failure toast shows the exception's message, or the generic server
                    // failure string when that message is empty.
                    String errorMsg = error.getMessage();
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = getString(R.string.server_fail);
                    }
                    Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            // A fresh task lets the user submit again after a failure.
            checkoutTask = new CheckoutTask();
        }
    }

    /**
     * Finishes the checkout with RESULT_OK, then opens the post-purchase landing for TIER_2 and
     * the other landing screen for any other tier, null included.
     */
    private void showSuccessDialog() {
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
        if (mPremiumTier == PremiumInAppBillingManager.PremiumTier.TIER_2) {
            PremiumPostPurchaseLandingActivity.start(mActivity);
        } else {
            PremiumPlusFUELandingActivity.start(mActivity);
        }

    }
}
