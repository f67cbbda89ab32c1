package com.miritec.android.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.core.services.SmsSenderService;
import com.miritec.android.shared.utils.Logger;

/** Receives results of sms send attempts via telephony.
 *  In case an attempt to send an sms fails, the sms is resent
 *  through SmsSenderService using the platform.
 */
public class SmsResultReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any result code other than RESULT_OK counts as a failed send and goes to the platform
		// fallback.
		switch (getResultCode()){
		case Activity.RESULT_OK:
			Logger.debug("SmsResultReceiver", "Result OK");
			break;
		default:
			Logger.debug("SmsResultReceiver",
					"Sending text message failed! Sending externally through platform... "
					+" type: "+intent.getStringExtra(SmsSenderService.SMS_TYPE));
			//Send externally using platform.
			intent.setClass(context, SmsSenderService.class);
			// The received intent is reused, so its extras, including the SMS type, reach
			// SmsSenderService; only the send method is overridden.
			intent.putExtra(SmsSenderService.SMS_SEND_METHOD, SmsSenderService.SEND_METHOD_CARRIER);
			context.startService(intent);
			break;
		}
	}

}
