/*
 * Sends this device's id, maker and model, OS release and, when present, the push token and the
 * source to the API on the calling thread. The outcome is only logged: neither an error status nor
 * a network failure reaches the caller.
 */
package com.miritec.android.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UserService;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Registers this device with the signed-in user's account, so that the API knows the user's
 * phones; blocks.
 */
public final class DeviceRegistrar {
    private static final String TAG = "DeviceRegistrar";

    private DeviceRegistrar() {
    }

    public static void register(Context context, String source) {
        Map<String, String> params = new HashMap<>();
        // ANDROID_ID is the id this device is registered under.
        params.put("deviceUdid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("deviceType", "android");
        params.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("osVersion", Build.VERSION.RELEASE);
        if (source != null) {
            params.put("source", source);
        }
        // Left out when no push token is stored yet.
        String pushToken = UserService.getGcmId(context);
        if (pushToken != null) {
            params.put("pushToken", pushToken);
        }
        try {
            Response<Void> response = Life360Platform.getInterface(context).registerDeviceToUser(params).execute();
            // Any status, success or not, is only logged.
            Logger.debug(TAG, "device registered: " + response.code());
        } catch (IOException e) {
            Logger.warn(TAG, "could not register the device: " + e);
        }
    }
}
