/*
 * Sends one SMS described by intent extras on the IntentService worker thread. Callers build the
 * intent with buildSendIntent, either directly or through sendSms and sendSmsWithLink.
 * onHandleIntent drops the intent if the address or message is empty. Otherwise it sends through
 * SmsManager for the broadcast method on a device with telephony, and sends every other case,
 * including the carrier method set by SmsRetryService, to the listener's onFailure. Send and
 * delivery results arrive later at SmsSendResultReceiver and SmsDeliveredResultReceiver through
 * PendingIntents built from the same intent.
 */
package com.miritec.android.core.services;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.miritec.android.shared.receivers.SmsDeliveredResultReceiver;
import com.miritec.android.shared.receivers.SmsSendResultReceiver;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class SmsSenderService extends IntentService
{
	/**
	 * Extra keys shared with SmsRetryService, which copies the same extras into its retry records
	 * and alarm intents.
	 */
	public static final String SMS_INVITE_USER_ID = "com.miritec.android.core.services.SMS_INVITE_USER_ID";
	public static final String SMS_ADDRESS = "com.miritec.android.core.services.SMS_ADDRESS";
	public static final String SMS_MESSAGE = "com.miritec.android.core.services.SMS_MESSAGE";
	public static final String SMS_TYPE = "com.miritec.android.core.services.SMS_TYPE";
	public static final String SMS_LINK_URL = "com.miritec.android.core.services.SMS_LINK_URL";
	public static final String SMS_RETRY_COUNT = "com.miritec.android.core.services.SMS_RETRY_COUNT";
	public static final String SMS_SEND_METHOD = "com.miritec.android.core.services.SMS_SEND_METHOD";
	public static final String SMS_RESULT_LISTENER = "com.miritec.android.core.services.SMS_RESULT_LISTENER";
	public static final String EXTRA_SMS_PERMISSION_GRANT_FAILED = "com.miritec.android.core.services.EXTRA_SMS_PERMISSION_GRANT_FAILED";

	/**
	 * Serializable so it can travel as an intent extra and be stored by SmsRetryService; onFailure
	 * receives the send intent's extras.
	 */
	public static interface SmsSendResultListener extends Serializable
	{
		void onFailure(Context context, String inviteUserId, String toAddress, String message, Bundle extras);
		void onSuccess(Context context, Bundle extras);
	}

	/**
	 * Broadcast is the default when the intent has no method extra; any other value skips
	 * SmsManager.
	 */
	public static final int SEND_METHOD_BROADCAST = 1;
	public static final int SEND_METHOD_CARRIER = 2;

	public SmsSenderService()
	{
		super("SmsSenderService");
	}

	public static void sendSms(Context context, String type, String inviteUserId, String address, String message, int smsRetryCount, SmsSendResultListener handleFailed)
	{
		// An empty link skips the link-splitting step in sendViaSmsManager.
		sendSmsWithLink(context, type, inviteUserId, address, message, "", smsRetryCount, handleFailed);
	}

	public static void sendSmsWithLink(Context context, String type, String inviteUserId, String address, String message, String linkUrl, int smsRetryCount, SmsSendResultListener handleFailed)

	{
		context.startService(buildSendIntent(context, type, inviteUserId, address, message, linkUrl, smsRetryCount, handleFailed));
	}

	/**
	 * Sets extras only and no action, so SmsRetryService can reuse the intent after setting its
	 * own action.
	 */
	public static Intent buildSendIntent(Context context, String type, String inviteUserId, String address, String message, String linkUrl, int smsRetryCount, SmsSendResultListener handleFailed)
	{
		Intent sendSms = new Intent(context, SmsSenderService.class);
		sendSms.putExtra(SmsSenderService.SMS_INVITE_USER_ID, inviteUserId);
		sendSms.putExtra(SmsSenderService.SMS_ADDRESS, address);
		sendSms.putExtra(SmsSenderService.SMS_MESSAGE, message);
		sendSms.putExtra(SmsSenderService.SMS_TYPE, type);
		sendSms.putExtra(SmsSenderService.SMS_LINK_URL, linkUrl);
		sendSms.putExtra(SmsSenderService.SMS_RETRY_COUNT, smsRetryCount);
		sendSms.putExtra(SmsSenderService.SMS_RESULT_LISTENER, handleFailed);

		return sendSms;
	}

	/**
	 * Checks the runtime permission above API 22, then sends the text as one or several parts with
	 * PendingIntents that target the result receivers and carry the original extras. Send
	 * exceptions are caught and reported to the listener if one was given.
	 */
	private void sendViaSmsManager(String type, Intent data, String inviteUserId, String address, String message, String linkUrl, SmsSendResultListener handleFailed)

	{
		// When the permission is missing but no listener was passed, this condition is false and
		// the send is attempted anyway.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && PermissionChecker.checkSelfPermission(this, Manifest.permission.SEND_SMS) !=
				PackageManager.PERMISSION_GRANTED && handleFailed != null)
		{
			// Marks the extras so the listener can tell a missing permission apart from a failed
			// send.
			data.putExtra(EXTRA_SMS_PERMISSION_GRANT_FAILED, true);
			handleFailed.onFailure(getBaseContext(), inviteUserId, address, message, data.getExtras());
		}
		else
		{
			// Reuses the incoming intent, with all its extras, as the sent-result broadcast.
			data.setClass(getApplicationContext(), SmsSendResultReceiver.class);
			Intent smsDelivered = new Intent(getApplicationContext(), SmsDeliveredResultReceiver.class);
			// Categories take part in intent matching, so each address gets its own PendingIntent
			// even though the request code is 0 (a multipart text uses the part index).
			data.addCategory(address);
			smsDelivered.addCategory(address);

			PendingIntent deliveredIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, smsDelivered, PendingIntent.FLAG_ONE_SHOT);
			PendingIntent sentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, data, PendingIntent.FLAG_ONE_SHOT);

			SmsManager smsManager = SmsManager.getDefault();
			// Splits text that is longer than one SMS into parts.
			ArrayList<String> messageList = smsManager.divideMessage(message);
			if (messageList.size() > 1)
			{
				Analytics.track("sms-multiline-message", "message", message);
				ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>();
				ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<>();

				// check if the message has a link or trigger code that would be broken by the divide
				// in order for this to not be a problem the link or trigger has to be at the end of the message
				// if it is then pull it out of the message then divide the remaining portion and add it back at the end
				if (!TextUtils.isEmpty(linkUrl))
				{
					// If the last part is shorter than the link, the link cannot fit wholly inside
					// it. For example, a 30-character link with a 12-character final part was cut
					// across parts, so the message is divided again without the link and the link
					// becomes its own final part.
					String lastPart = messageList.get(messageList.size() - 1);
					if (lastPart.length() < linkUrl.length())
					{
						Logger.debug("SmsSenderService", "Link broken in last part: " + lastPart);
						messageList = smsManager.divideMessage(message.replace(linkUrl, "").trim());
						messageList.add(linkUrl);
					}
				}

				// Gives each part its own sent and delivered intent, told apart by request code.
				while (sentPendingIntents.size() < messageList.size())
				{
					// Request codes 0, 1, 2 and so on make each part's PendingIntent distinct, so
					// FLAG_ONE_SHOT applies per part.
					int part = sentPendingIntents.size();
					sentPendingIntents.add(PendingIntent.getBroadcast(getApplicationContext(), part, data, PendingIntent.FLAG_ONE_SHOT));
					deliveredPendingIntents.add(PendingIntent.getBroadcast(getApplicationContext(), part, smsDelivered, PendingIntent.FLAG_ONE_SHOT));
				}

				try
				{
					Analytics.track("sms-try-send", "sms_type", type);
					// Both lists have one entry per element of messageList, one intent per part.
					smsManager.sendMultipartTextMessage(address, null, messageList, sentPendingIntents, deliveredPendingIntents);
				}
				catch (Exception exception)
				{
					Logger.error("SmsSenderService", "Exception in sending text message: " + exception.toString());
					Analytics.track("sms-send-exception", "exception", exception.toString());
					if (handleFailed != null)
					{
						handleFailed.onFailure(getBaseContext(), inviteUserId, address, message, data.getExtras());
					}
				}
			}
			else
			{
				try
				{
					Analytics.track("sms-try-send", "sms_type", type);
					// A single part uses the request-code-0 PendingIntents built above.
					smsManager.sendTextMessage(address, null, message, sentIntent, deliveredIntent);
				}
				catch (Exception exception)
				{
					Logger.error("SmsSenderService", "Exception in sending text message: " + exception.toString());
					Analytics.track("sms-send-exception", "exception", exception.toString());
					if (handleFailed != null)
					{
						handleFailed.onFailure(getBaseContext(), inviteUserId, address, message, data.getExtras());
					}
				}
			}
		}
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String inviteUserId = intent.getStringExtra(SMS_INVITE_USER_ID);
			String address = intent.getStringExtra(SMS_ADDRESS);
			String message = intent.getStringExtra(SMS_MESSAGE);
			String type = intent.getStringExtra(SMS_TYPE);
			String linkUrl = intent.getStringExtra(SMS_LINK_URL);
			SmsSendResultListener handleFailed = (SmsSendResultListener) intent.getSerializableExtra(SMS_RESULT_LISTENER);

			if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(message))
			{
				// A missing method extra counts as broadcast.
				int method = intent.getIntExtra(SMS_SEND_METHOD, SEND_METHOD_BROADCAST);

				if (method == SEND_METHOD_BROADCAST && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
				{
					sendViaSmsManager(type, intent, inviteUserId, address, message, linkUrl, handleFailed);
				}
				else if (handleFailed != null)
				{
					// Reached for the carrier method or on a device without telephony; the extras
					// are passed on unchanged.
					handleFailed.onFailure(getBaseContext(), inviteUserId, address, message, intent.getExtras());
				}
			}
		}
	}
}
