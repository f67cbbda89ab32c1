/*
 * Accepts metric requests sent as started-service intents, turns each recognised action into a
 * Message, and handles it on a background HandlerThread, so calls to Flurry, Amplitude, Answers
 * and UserPropertyMetrics run off the sender's thread, one at a time, in arrival order. onCreate
 * must build the handler before onStartCommand can queue work. The handler switches on the message
 * code: it calls logMetric, builds an Answers custom event, or updates a user property.
 */
package com.miritec.android.metrics;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.shared.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsService extends Service {
	/**
	 * Message codes set in onStartCommand and switched on in MetricsHandler.handleMessage.
	 */
	private static final int EVENT_METRIC = 1;
	private static final int EVENT_ANSWER = 2;
	private static final int USER_PROPERTY_METRIC = 3;

	private MetricsHandler metricsHandler;

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				// Actions are matched by suffix, so any prefix before ".MetricsApi." is accepted;
				// the intent's extras become the message data as they are, and unknown actions are
				// ignored.
				if (action.endsWith(".MetricsApi.ACTION_METRIC_EVENT")) {
					Message message = metricsHandler.obtainMessage();
					message.what = EVENT_METRIC;
					message.setData(intent.getExtras());
					metricsHandler.sendMessage(message);
				} else if (action.endsWith(".MetricsApi.ACTION_ANSWERS_EVENT")) {
					Message message = metricsHandler.obtainMessage();
					message.what = EVENT_ANSWER;
					message.setData(intent.getExtras());
					metricsHandler.sendMessage(message);
				} else if (action.endsWith(".MetricsApi.ACTION_METRIC_USER_PROPERTY")) {
					Message message = metricsHandler.obtainMessage();
					message.what = USER_PROPERTY_METRIC;
					message.setData(intent.getExtras());
					metricsHandler.sendMessage(message);
				}
			}
		}
		// Not sticky, so the system does not recreate the service to redeliver an intent after the
		// process is killed.
		return START_NOT_STICKY;
	}

	@Override public void onCreate() {
		super.onCreate();

		Logger.log("MetricsService", "starting..");

		// A single background thread handles all metric work one message at a time; its looper is
		// available once start() has run.
		final HandlerThread thread = new HandlerThread("MetricsService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		Looper looper = thread.getLooper();
		metricsHandler = new MetricsHandler(looper);
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	/* Internal */

	private void logMetric(String name, String circleId, String args, long timestamp) {
		Logger.log("MetricsService", "logged metric \"" + name + "\" " + timestamp + " " + circleId + " " + args);

		FlurryAgent.logEvent(name);

		// Flurry receives the name as given, while Amplitude gets a normalised form, e.g.
		// "CIRCLE_JOINED" becomes "circle-joined".
		name = name.toLowerCase();
		name = name.replace('_', '-');

		// Args that fail to parse are logged and dropped. A non-empty circle id is then put into a
		// fresh object, so it still reaches Amplitude. With no valid args and no circle id, the
		// properties passed are null.
		JSONObject argsJson = null;
		if (args != null) {
			try { argsJson = new JSONObject(args); }
			catch (JSONException e) { Logger.log("MetricsService", e.getMessage(), e); }
		}

		if (!TextUtils.isEmpty(circleId)) {
			if (argsJson == null) {
				argsJson = new JSONObject();
			}
			try {
				argsJson.put("circle_id", circleId);
			} catch (JSONException e) {
				Logger.log("MetricsService", "Unable to add circle id to amplitude event ", e);
			}
		}

		Amplitude.getInstance().logEvent(name, argsJson);
	}

	private class MetricsHandler extends Handler {
		public MetricsHandler(Looper looper) {
			super(looper);
		}

		@Override public void handleMessage(Message message) {
			Bundle bundle;
			switch (message.what) {
				case EVENT_METRIC: {
					bundle = message.getData();
					// The active circle is read when the message is handled, not when the intent
					// was sent.
					CircleManager cm = CircleManager.getInstance(MetricsService.this);
					String circleId = cm.getActiveCircleId();
					logMetric(bundle.getString("EXTRA_NAME"), circleId,
							bundle.getString("EXTRA_ARGS"),
							bundle.getLong("EXTRA_TIMESTAMP", System.currentTimeMillis()));
					break;
				}
				case EVENT_ANSWER: {
					bundle = message.getData();
					CustomEvent answerEvent = new CustomEvent(bundle.getString("EXTRA_NAME"));
					if (bundle.containsKey("EXTRA_ARGS")) {
						String[] args = bundle.getStringArray("EXTRA_ARGS");
						// arguments come as key/value pairs
						int length = args.length & 0xfe;
						for (int i = 0; i < length; i += 2) {
							answerEvent.putCustomAttribute(args[i], args[i + 1]);
						}
					}
					Logger.log("MetricsService", "logged " + answerEvent + " to answers");
					Answers.getInstance().logCustom(answerEvent);
					break;
				}
				case USER_PROPERTY_METRIC: {
					Bundle b = message.getData();
					UserPropertyMetrics.setUserProperty(b.getString("EXTRA_NAME"), b.getString("EXTRA_ARGS"));
				}
			}
		}
	}
}
