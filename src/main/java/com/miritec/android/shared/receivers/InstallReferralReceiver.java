/*
 * Reads the install referrer extra and splits it into query-style key/value pairs. When the pairs
 * carry the invite source together with content and campaign values, it broadcasts a login-started
 * action and hands the pairs to the user service.
 */
package com.miritec.android.shared.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.core.services.UserService;

/**
 * Broadcast receiver to listen for install referrer data and forward invite parameters.
 */
public class InstallReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing or empty referrer ends processing, with no broadcast.
        if (extras != null && extras.containsKey("referrer")) {
            String referrer = extras.getString("referrer");
            if (!TextUtils.isEmpty(referrer)) {
                Bundle keyValues = parseReferrerParams(referrer);
                if (keyValues.containsKey("utm_source") &&
                        keyValues.getString("utm_source").equals("life360_invite") &&
                        keyValues.containsKey("utm_content") &&
                        keyValues.containsKey("utm_campaign")) {
                    // send broadcast for services
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(".CustomIntent.ACTION_SUPERLINKS_LOGIN_STARTED");
                    context.sendBroadcast(sendIntent);

                    // hand superlinks data to the user service
                    UserService.sendSuperlinksInfo(context, keyValues);
                }
            }
        }
    }

    /**
     * Splits on '&' and then on '='. Only pieces with exactly one '=' and a non-empty value
     * survive, because String.split drops trailing empty strings: "a=1&b=&c=2=3" yields only a→1.
     * A repeated key keeps its last value.
     */
    private static Bundle parseReferrerParams(String referrer) {
        String[] params = referrer.split("&");
        Bundle bundle = new Bundle();
        for (String param : params) {
            String[] keyAndValue = param.split("=");
            if (keyAndValue.length == 2) {
                bundle.putString(keyAndValue[0], keyAndValue[1]);
            }
        }
        return bundle;
    }
}
