/*
 * Registers a proxy SMS service under the binder name isms, so that SmsManager's calls into the
 * system SMS service get answers instead of failing.
 */
package com.miritec.android.testing;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * The phone's SMS service for tests, as a device with a SIM has it (SmsManager asks it for the SIM
 * to use, e.g. to divide a long text into parts); Robolectric's SmsManager records what is sent.
 */
public final class SmsRadio {

    private SmsRadio() {
    }

    public static void install() {
        Binder binder = new Binder();
        // A dynamic proxy routes every method of the interface through this one handler, so no
        // full implementation is needed.
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("getPreferredSmsSubscription")) {
                        // Subscription 1 is reported as the preferred one; asBinder always returns
                        // the same Binder, and every other method returns false, zero or null
                        // according to its return type.
                        return 1;
                    }
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : null;
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }
}
