/*
 * Relays broadcasts to DriverBehaviorService while the driver-behavior flag is on, starting it
 * with the same action and a copy of any extras; otherwise the broadcast is logged and dropped.
 */
package com.miritec.android.driver_behavior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miritec.android.shared.utils.Logger;

public class DriverBehaviorReceiver extends BroadcastReceiver {
    private final String TAG = "DriverBehaviorReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is checked first, so while the feature is off no service is started at all.
        if(!DriverBehaviorService.isDriverBehaviorFlagOn(context)){
            Logger.debug(TAG,"Driver Behavior flag disabled");
            return;
        }
        Intent startServiceIntent = new Intent(context, DriverBehaviorService.class);
        // The started service receives the same action string as this broadcast.
        startServiceIntent.setAction(intent.getAction());
        Bundle eventBundle =  intent.getExtras();
        // getExtras returns null when the broadcast had no extras, so putExtras is called only
        // when a bundle exists.
        if (eventBundle!=null) {
            startServiceIntent.putExtras(eventBundle);
        }
        context.startService(startServiceIntent);
    }
}
