/*
 * Holds the checkout form's state between the activity's listeners. The toggle sets the plan and
 * the month-year picker fills in the expiry. Submit then reads the card fields, checks them, and
 * starts an OrderTask, whose outcome comes back through onOrdered or onRefused.
 */
package com.miritec.android.ui.premium;

import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.premium.CheckoutPremium;
import com.miritec.android.premium.MonthYearDialog;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.ui.instantupdate.OrderTask;

import java.util.Arrays;
import java.util.Locale;

/**
 * The old card checkout's work: keeps the plan and the picked expiry, checks the card, then buys premium for the active circle. Bought: the go-to-premium dialog (1)
 * or the confirmation screen (request 104); refused: the server's reason and the call-me dialog
 * (10).
 */
class CheckoutPresenter implements MonthYearDialog.MonthYearListener, OrderTask.Listener {
    private final PremiumCheckoutActivity activity;
    /**
     * Monthly is the default until the plan toggle reports otherwise.
     */
    private boolean monthly = true;
    /**
     * Both expiry fields stay null until the picker answers, so a submit before picking passes
     * nulls to the completeness check.
     */
    private String expMonth;
    private String expYear;

    CheckoutPresenter(PremiumCheckoutActivity activity) {
        this.activity = activity;
    }

    void setMonthly(boolean monthly) {
        this.monthly = monthly;
    }

    void pickExpiry() {
        new MonthYearDialog(activity, this).show();
    }

    @Override
    public void onMonthYearChanged(String month, String year) {
        // Turns the picked month name into its 1-based position in months_array; for example, the
        // third entry gives 3, formatted as "03". A name not in the array gives -1 + 1 = 0,
        // formatted as "00".
        int number = Arrays.asList(activity.getResources().getStringArray(R.array.months_array)).indexOf(month) + 1;
        expMonth = String.format(Locale.US, "%02d", number);
        expYear = year;
        activity.expireField.setText(expMonth + "/" + expYear);
    }

    void submit() {
        String name = activity.cardNameField.getText().toString().trim();
        // Strips spaces, dashes and every other non-digit, so "4111 1111-1111 1111" is sent as 16
        // digits.
        String digits = activity.cardNumberField.getText().toString().replaceAll("[^0-9]", "");
        // Stops here when the check fails, and no request is sent.
        if (!OrderTask.isCardComplete(activity, name, digits, expMonth, expYear)) {
            return;
        }
        CheckoutPremium.PlanType plan = monthly ? CheckoutPremium.PlanType.MONTH : CheckoutPremium.PlanType.YEAR;
        // The purchase is made for whichever circle is active at submit time.
        String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        new OrderTask(activity, Life360Platform.getInterface(activity).premiumPurchaseCreditCard(circleId, "creditcard",
                CheckoutPremium.PlanType.getPlanString(plan), PremiumInAppBillingManager.PREMIUM_SKU_ID, name, digits,
                expYear, expMonth), this).execute();
    }

    @Override
    public void onOrdered() {
        if (activity.showPremiumUponUpgrade) {
            activity.showDialog(1);
        } else {
            activity.startActivityForResult(activity.createIntent(PremiumCheckoutConfirmationActivity.class), 104);
        }
    }

    @Override
    public void onRefused(String reason) {
        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
        activity.showDialog(10);
    }
}
