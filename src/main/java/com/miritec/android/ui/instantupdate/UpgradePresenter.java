/*
 * Holds the card form's logic for UpgradeCcActivity. The picker reports the expiry through
 * onMonthYearChanged(), the submit button calls submit(), and OrderTask answers through
 * onOrdered() or onRefused(). The expiry lives only in this object's fields, so submit() sees it
 * only after a pick. A success opens the done screen for result 104; a refusal shows the reason
 * and then the dialog with id 1.
 */
package com.miritec.android.ui.instantupdate;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.premium.CheckoutPremium;
import com.miritec.android.premium.MonthYearDialog;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.res.Ids;

import java.util.Arrays;

/**
 * The card form's work for instant updates, which come with premium by the month: keeps the
 * picked expiry, checks the card, then buys for the active circle. Bought: the done screen
 * (request 104); refused: the server's reason and the call-me dialog (1).
 */
class UpgradePresenter implements MonthYearDialog.MonthYearListener, OrderTask.Listener {
    private final UpgradeCcActivity activity;
    /**
     * Null until the user picks an expiry; isCardComplete() treats null as missing because
     * TextUtils.isEmpty(null) is true.
     */
    private String expMonth;
    private String expYear;

    UpgradePresenter(UpgradeCcActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads an EditText by id; the view must exist in the activity's layout and must be an
     * EditText.
     */
    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onMonthYearChanged(String month, String year) {
        // The month arrives as its display name, so its position in the months array plus one
        // gives the number: the third entry gives 3. A name not in the array gives indexOf -1, so
        // the number becomes 0.
        int number = Arrays.asList(activity.getResources().getStringArray(R.array.months_array)).indexOf(month) + 1;
        // Two digits with a leading zero, so 3 becomes "03". Locale.US keeps the digits ASCII
        // whatever the device language.
        expMonth = String.format(java.util.Locale.US, "%02d", number);
        expYear = year;
        ((TextView) activity.findViewById(Ids.expire)).setText(expMonth + "/" + expYear);
    }

    void submit() {
        // Keeps digits only, so "1234 5678-90" becomes "1234567890" before the number is checked
        // and sent.
        String digits = text(Ids.card_number).replaceAll("[^0-9]", "");
        // When a field is missing, isCardComplete() has already shown a toast, and no request is
        // built.
        if (!OrderTask.isCardComplete(activity, text(Ids.cc_name), digits, expMonth, expYear)) {
            return;
        }
        // The purchase is made for whichever circle is active at the moment of submit.
        String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        // A monthly premium plan paid by card. Year comes before month in this call's arguments.
        new OrderTask(activity, Life360Platform.getInterface(activity).premiumPurchaseCreditCard(circleId, "creditcard",
                CheckoutPremium.PlanType.getPlanString(CheckoutPremium.PlanType.MONTH), PremiumInAppBillingManager.PREMIUM_SKU_ID,
                text(Ids.cc_name), digits, expYear, expMonth), this).execute();
    }

    @Override
    public void onOrdered() {
        activity.startActivityForResult(activity.createIntent(UpgradeSuccessActivity.class), 104);
    }

    @Override
    public void onRefused(String reason) {
        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
        // showDialog(1) asks the activity for its managed dialog with id 1, which is built and
        // shown on top of the toast.
        activity.showDialog(1);
    }
}
