/*
 * Shared by the premium support listeners through the activity's supportHelper field. The
 * stolen-phone report runs as an OrderTask for the active circle, and its outcome comes back here
 * as a long toast. Calling support only opens the dialer, prefilled with the number from
 * resources.
 */
package com.miritec.android.ui.premium;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.instantupdate.OrderTask;

/**
 * The premium support entries' work: reporting a stolen phone to the API, and calling the
 * support line.
 */
class PremiumSupportHelper implements OrderTask.Listener {
    private final PremiumActivity activity;

    PremiumSupportHelper(PremiumActivity activity) {
        this.activity = activity;
    }

    /** Tells the API that the phone was lost or stolen; says whether it was taken. */
    void reportStolenPhone() {
        String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        new OrderTask(activity, Life360Platform.getInterface(activity).premiumLostPhone(circleId), this).execute();
    }

    void callSupport() {
        // ACTION_DIAL needs no call permission, and the user still has to press call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + activity.getString(Strings.support_phone_number))));
    }

    @Override
    public void onOrdered() {
        Toast.makeText(activity, Strings.stolen_phone_reported, Toast.LENGTH_LONG).show();
    }

    /**
     * The refusal reason from the order task is shown exactly as received.
     */
    @Override
    public void onRefused(String reason) {
        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
    }
}
