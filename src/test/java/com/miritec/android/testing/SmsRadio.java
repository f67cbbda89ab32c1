package com.miritec.android.testing;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The device's SMS radio for tests (use with @Config(shadows = SmsRadio.class)): Robolectric's
 * SmsManager records the messages sent, and this one also divides a long text into parts (160
 * characters, or 153 per part of a longer text), which on Android 15 needs the phone's SMS service.
 */
@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }
}
