/*
 * Writes the EXTRA_LOG_DATA string of each broadcast through a new FileLogger, flushing and
 * closing it every time. Broadcasts without that extra are ignored.
 */
package com.miritec.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.shared.utils.FileLogger;

/**
 * This class receives log data and stores it in a file.
 *
 */
public class FileLogReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.hasExtra("EXTRA_LOG_DATA")) {
            FileLogger logger = new FileLogger(context);
            logger.write(intent.getStringExtra("EXTRA_LOG_DATA"));
            logger.flush();
            logger.close();
        }
    }

}
