/*
 * Turns a ResultReceiver reply into a long toast: code 1 shows the location-sharing-on string, and
 * any other code shows the message carried in the result Bundle.
 */
package com.miritec.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.belroria.android.c.R;

class AvatarBarFragment$10 extends ResultReceiver {
    final AvatarBarFragment fragment;

    AvatarBarFragment$10(AvatarBarFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    protected void onReceiveResult(int i, Bundle bundle) {
        String s;
        if (i == 1) {
            s = fragment.mActivity.getString(R.string.location_sharing_on_toast);
        } else {
            s = bundle.getString(".CustomIntent.EXTRA_MESSAGE");
            // With no message in the Bundle, the generic server failure string is shown instead.
            if (s == null)
                s = fragment.mActivity.getString(R.string.server_fail);
        }
        Toast.makeText(fragment.mActivity, s, 1).show();
    }
}
