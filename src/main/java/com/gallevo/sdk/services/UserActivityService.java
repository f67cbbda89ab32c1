/*
 * Receives activity recognition results from Google Play services and re-broadcasts each one
 * locally under the "com.gallevo.sdk.ActivityRecognitionResult" action, with the extracted result
 * in the DATA_POINT_EXTRA_KEY extra. Intents that carry no result are ignored.
 */
package com.gallevo.sdk.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.f.LocalBroadcaster;

public class UserActivityService extends IntentService {

  public UserActivityService() {
    super("UserActivityService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ActivityRecognitionResult.hasResult(intent)) {
      if (ActivityRecognitionResult.hasResult(intent)) {
        ActivityRecognitionResult data = ActivityRecognitionResult.extractResult(intent);
        Intent localIntent = new Intent("com.gallevo.sdk.ActivityRecognitionResult");
        localIntent.putExtra("DATA_POINT_EXTRA_KEY", data);
        LocalBroadcaster.getInstance(this).sendBroadcast(localIntent);
      }
    }
  }
}
