/*
 * Places a device order from the checkout form. checkout normalizes the card number, lets
 * OrderTask check the card fields, requires the address fields, then builds a bracket-keyed form
 * map for the active circle and runs OrderTask with itself as listener. OrderTask reports back
 * through onOrdered or onRefused, which either open the success screen or show the reason and the
 * order-by-phone dialog.
 */
package com.miritec.android.ui.gpscheckout;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.instantupdate.OrderTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The device checkout's work: checks the card and the shipping address, then orders the devices
 * for the active circle. Ordered: the success screen (request 104); refused: the server's reason
 * and an offer to order by phone (dialog 10).
 */
class CheckoutHelper implements OrderTask.Listener {
    private final GpsCheckoutActivity activity;

    CheckoutHelper(GpsCheckoutActivity activity) {
        this.activity = activity;
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    void checkout() {
        // Everything but digits is dropped before the card is checked or sent, e.g. "4111-1111
        // 1111 1111" becomes "4111111111111111".
        String cardNumber = text(activity.cardNumberEdit).replaceAll("[^0-9]", "");
        if (!OrderTask.isCardComplete(activity, text(activity.cardNameEdit), cardNumber, activity.expMonth, activity.expYear)) {
            return;
        }
        for (EditText required : new EditText[]{activity.quantityEdit, activity.zipEdit, activity.address1Edit,
                activity.cityEdit, activity.stateEdit, activity.shipZipEdit}) {
            if (TextUtils.isEmpty(text(required))) {
                toast(Strings.checkout_required_address);
                return;
            }
        }
        // Keys use the server's bracket form, such as card[number] and ship[zip]. expMonth and
        // expYear come from the picker, not from a text field.
        Map<String, String> order = new HashMap<String, String>();
        order.put("product", "gps");
        order.put("quantity", text(activity.quantityEdit));
        order.put("card[name]", text(activity.cardNameEdit));
        order.put("card[number]", cardNumber);
        order.put("card[expMonth]", activity.expMonth);
        order.put("card[expYear]", activity.expYear);
        order.put("card[zip]", text(activity.zipEdit));
        order.put("ship[address1]", text(activity.address1Edit));
        order.put("ship[address2]", text(activity.address2Edit));
        order.put("ship[city]", text(activity.cityEdit));
        order.put("ship[state]", text(activity.stateEdit));
        order.put("ship[zip]", text(activity.shipZipEdit));
        String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        // The request is only built here; OrderTask executes it and calls back this listener.
        new OrderTask(activity, Life360Platform.getInterface(activity).premiumOrder(circleId, order), this).execute();
    }

    private void toast(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onOrdered() {
        // The success screen reuses request code 104, which the offer screen also uses for the
        // checkout.
        activity.startActivityForResult(activity.createIntent(GpsCheckoutSuccessActivity.class), 104);
    }

    @Override
    public void onRefused(String reason) {
        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
        // The toast shows the server's reason first, then dialog 10 offers to order by phone.
        activity.showDialog(10);
    }
}
