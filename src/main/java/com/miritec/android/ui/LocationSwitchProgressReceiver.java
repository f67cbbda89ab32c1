/*
 * Adds location-switch result handling after ProgressReceiver's own handling. Result 2 shows a
 * long toast with the returned message, and both 1 and 2 call notifyDataSetChanged on listener.a.
 */
package com.miritec.android.ui;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.ui.base.ProgressReceiver;

class LocationSwitchProgressReceiver extends ProgressReceiver {

    final x listener;

    LocationSwitchProgressReceiver(x listener, CompoundButton switchBtn) {
        super(switchBtn);

        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // 2 reports a failure, 1 a success
        if (resultCode == 2) {
            String msg = resultData.getString(".CustomIntent.EXTRA_MESSAGE");
            // A missing message falls back to the server_fail string, looked up through
            // listener.a.e.
            if (msg == null) msg = listener.a.e.getResources().getString(R.string.server_fail);
            Toast.makeText(listener.a.e, msg, Toast.LENGTH_LONG).show();
            listener.a.notifyDataSetChanged();
        } else if (resultCode == 1) {
            listener.a.notifyDataSetChanged();
        }
    }

}
