/*
 * Validates the advisor order form and sends it. The constructor binds the form's fields onto the
 * activity, so it must run after the layout is set and before submit. submit builds the order map
 * and runs an OrderTask with this handler as its listener. onOrdered or onRefused then picks the
 * next step.
 */
package com.miritec.android.ui.advisor;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.instantupdate.OrderTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The advisor order form's work: binds the contact fields, checks them, then orders the advisor
 * service for the active circle. Ordered: the done screen (request 104); refused: the server's
 * reason and an offer to order by phone (dialog 10).
 */
class OrderHandler implements OrderTask.Listener {
    private final AdvisorBuyActivity activity;

    OrderHandler(AdvisorBuyActivity activity) {
        this.activity = activity;
        activity.firstNameField = (EditText) activity.findViewById(Ids.edit_first_name);
        activity.lastNameField = (EditText) activity.findViewById(Ids.edit_last_name);
        activity.emailField = (EditText) activity.findViewById(Ids.edit_email);
        activity.phoneField = (EditText) activity.findViewById(Ids.edit_phone);
        activity.promoField = (EditText) activity.findViewById(Ids.edit_promo);
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    void submit() {
        // Stored on the activity even when validation fails. Trimming drops the space when one
        // part is empty; for example, "Ana" and "" give "Ana".
        activity.name = (text(activity.firstNameField) + " " + text(activity.lastNameField)).trim();
        activity.email = text(activity.emailField);
        // First name, email and phone are required. Last name and promo may be empty, and an empty
        // promo is sent as an empty string.
        if (TextUtils.isEmpty(text(activity.firstNameField)) || TextUtils.isEmpty(activity.email) || TextUtils.isEmpty(text(activity.phoneField))) {
            Toast.makeText(activity, Strings.advisor_order_incomplete, Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> order = new HashMap<String, String>();
        order.put("product", "advisor");
        order.put("name", activity.name);
        order.put("email", activity.email);
        order.put("phone", text(activity.phoneField));
        order.put("promo", text(activity.promoField));
        // The order is placed for the circle that is active when submit runs.
        String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        new OrderTask(activity, Life360Platform.getInterface(activity).premiumOrder(circleId, order), this).execute();
    }

    @Override
    public void onOrdered() {
        activity.startActivityForResult(activity.createIntent(AdvisorBuySuccessActivity.class), 104);
    }

    @Override
    public void onRefused(String reason) {
        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
        // After the toast with the reason, dialog 10 offers ordering by phone instead.
        activity.showDialog(10);
    }
}
