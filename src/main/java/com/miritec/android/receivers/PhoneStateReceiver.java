/*
 * Retries every queued text message through SmsRetryService whenever a broadcast reaches this
 * receiver.
 */
package com.miritec.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.core.services.SmsRetryService;

/**
 * Enabled while texts wait to be sent again: when the phone's service or connection comes back,
 * every queued text is tried again.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not examined, so any broadcast this receiver gets triggers a full
        // retry.
        SmsRetryService.retryAllSmsInQueue(context);
    }
}
