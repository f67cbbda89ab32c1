// Stand-in for the in-app billing AIDL interface IInAppBillingService (not a Maven artifact),
// written by hand. Stub is an in-process store that answers unpaid: billing supported, no
// products, no purchases, so nothing can be bought. A test that wants other answers binds its own
// Stub subclass (e.g. through Robolectric's bindService shadow) overriding these methods.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
            String type, String developerPayload) throws RemoteException;

    /**
     * No onTransact override, so calls reaching this binder from another process are not
     * dispatched, unlike an AIDL-generated Stub.
     */
    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;
        private static final int RESULT_ITEM_UNAVAILABLE = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null for no binder; the binder's own service when it is one; else the unpaid store. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Stub();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                throws RemoteException {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<>());
            return result;
        }

        /**
         * Always ITEM_UNAVAILABLE with no BUY_INTENT, where the Play Store returns a purchase
         * intent for a valid product.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) throws RemoteException {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                throws RemoteException {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return result;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                String newSku, String type, String developerPayload) throws RemoteException {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
    }
}
