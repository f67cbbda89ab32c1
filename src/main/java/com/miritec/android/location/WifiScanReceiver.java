/*
 * Forwards each broadcast it gets, unread, as an explicit SCAN_RESULTS broadcast to
 * WifiConnectionReceiver, which turns forwarding on and off by enabling or disabling this
 * receiver.
 */
package com.miritec.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.Logger;

public class WifiScanReceiver extends BroadcastReceiver {

    private static final String TAG = "WifiScanReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "got " + intent);

        // forward
        Intent si = IntentFactory.createIntent(context, ".location.SCAN_RESULTS");
        si.setClass(context, WifiConnectionReceiver.class);
        context.sendBroadcast(si);
    }
}
