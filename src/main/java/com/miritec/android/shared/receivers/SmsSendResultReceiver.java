/*
 * Handles the sent-status broadcast for an outgoing text. It maps the broadcast result code to an
 * analytics event and to one of three outcomes: success, which notifies a listener serialized in
 * the intent; queuing a retry; or falling back to sending through the platform. Radio-off and
 * no-service failures are retried only when the smsRetry feature is on for the active circle, and
 * every other failure falls back at once. The retry-count extra tells first attempts apart from
 * retries.
 */
package com.miritec.android.shared.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.services.SmsRetryService;
import com.miritec.android.core.services.SmsSenderService;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;

import java.io.Serializable;

/**
 * Broadcast Receiver that listens for the SMS_SENT action and checks the result
 * of the message.
 */
public class SmsSendResultReceiver extends BroadcastReceiver {
    /**
     * Fetched on the first onReceive of this instance and reused afterwards. It is only read for
     * the carrier name in the generic-failure event.
     */
    private TelephonyManager telephonyManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set by the failure branches and acted on once after the switch, so every fallback shares
        // the same logging, tracking and platform send.
        boolean sendExternally = false;

        // lazily get telephony manager
        if (telephonyManager == null) {
            telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        String networkOperatorName = telephonyManager.getNetworkOperatorName();

        // get number of retries
        int numRetries = intent.getIntExtra("com.miritec.android.core.services.SMS_RETRY_COUNT", 0);

        switch (getResultCode()) {
            case Activity.RESULT_OK:
                Logger.log("SmsSendResultReceiver", "Result OK");
                // report success
                if (numRetries < 1) {
                    Analytics.track("sms-send-success");
                } else {
                    Analytics.track("sms-retry-success", "retry_count", numRetries);
                    SmsRetryService.cancelPendingSingleSend(context, intent);
                }
                final String smsType = intent.getStringExtra("com.miritec.android.core.services.SMS_TYPE");
                // trigger callback with success
                Bundle result = new Bundle();
                result.putString("com.miritec.android.core.services.SMS_TYPE", smsType);
                Serializable listener =
                        intent.getSerializableExtra("com.miritec.android.core.services.SMS_RESULT_LISTENER");
                // The listener travels inside the intent as a Serializable, and an object of any
                // other type is ignored. The result bundle carries only the SMS type.
                if (listener != null && listener instanceof SmsSenderService.SmsSendResultListener) {
                    ((SmsSenderService.SmsSendResultListener) listener).onSuccess(context, result);
                }
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                // send externally and report failure with error code and carrier name
                Analytics.track("sms-send-failed-generic-failure",
                        "error_code", intent.getIntExtra("errorCode", 0),
                        "carrier_name", networkOperatorName);
                sendExternally = true;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                // report failure
                Analytics.track("sms-send-failed-radio-off", "retry_count", numRetries);
                // retry if sms retry is on
                if (Features.isEnabled(context,
                        "smsRetry",
                        CircleManager.getInstance(context).getActiveCircleId())) {
                    // queue message for retry
                    SmsRetryService.addRetrySms(context, intent);
                    // The toast appears only for the first failure (count 0), so later retries of
                    // the same message are queued without a toast.
                    if (numRetries < 1) {
                        // show toast
                        Toast.makeText(context,
                                R.string.sms_send_airplane_retry,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // send externally
                    sendExternally = true;
                }
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                // send externally and report failure
                Analytics.track("sms-send-failed-null-pdu");
                sendExternally = true;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                // report failure
                Analytics.track("sms-send-failed-no-service", "retry_count", numRetries);
                // retry if send sms retry is on
                if (Features.isEnabled(context,
                        "smsRetry",
                        CircleManager.getInstance(context).getActiveCircleId())) {
                    // queue message for retry
                    SmsRetryService.addRetrySms(context, intent);
                    // Same retry rule as radio-off; only the event name and the toast text differ.
                    if (numRetries < 1) {
                        // show toast
                        Toast.makeText(context,
                                R.string.sms_send_fail_retry,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // send externally
                    sendExternally = true;
                }
                break;
            default:
                // send externally and report as a catch all error
                Analytics.track("sms-send-failed-unknown",
                        "error_code", getResultCode());
                sendExternally = true;
                break;
        }

        // if sms send failed, send the message externally
        if (sendExternally) {
            Logger.log("SmsSendResultReceiver", "Sending text message failed! " +
                    "Sending externally through platform...  type: "
                    + intent.getStringExtra("com.miritec.android.core.services.SMS_TYPE"));
            // report external send
            Analytics.track("sms-send-fail");
            // The failure was already tracked by its own event, so each fallback records two
            // events.
            SmsRetryService.sendSmsPlatform(context, intent);
        }
    }
}
