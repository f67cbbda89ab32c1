/*
 * On any broadcast it receives, starts GallevoService with a "calledFrom" extra of 3. It then asks
 * ServiceRestarter to restart on a background thread, so onReceive returns without waiting for
 * that restart.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.f.BackgroundExecutor;
import com.gallevo.sdk.g.ServiceRestarter;
import com.gallevo.sdk.services.GallevoService;
import com.gallevo.sdk.utilities.Logger;

public class WakeupReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, Intent intent) {
    Logger.debug("Receiver waking up Gallevo service");
    context.startService(
        new Intent(context, GallevoService.class)
            .putExtra("calledFrom", 3));

    BackgroundExecutor.execute(new Runnable() {
      @Override
      public void run() {
        ServiceRestarter.getInstance(context).restart(context);
      }
    });
  }
}
