/*
 * Logs and tracks the delivery report for a sent text. The broadcast result code decides the
 * outcome: any code other than RESULT_OK counts as a failure, and the log then includes the
 * message text carried in the intent.
 */
package com.miritec.android.shared.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;

public class SmsDeliveredResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                Logger.log("SmsDeliveredResultReceiver", "sms delivered");
                Analytics.track("sms-delivered");
                break;
            default:
                Logger.log("SmsDeliveredResultReceiver", "Delivering text message failed! "
                        + intent.getStringExtra("com.miritec.android.core.services.SMS_MESSAGE"));
                Analytics.track("sms-failed-delivery");
        }
    }
}
