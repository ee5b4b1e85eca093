// Stand-in for OneStore IAP v5's AIDL interface IInAppPurchaseService (not served), written by hand
// as a same-process binder: Stub.asInterface hands back the Stub that the bound service returned
// (InAppPurchaseService.StoreBinder). Binders of another process are not supported.
package com.onestore.extern.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppPurchaseService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName) throws RemoteException;

    Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle products) throws RemoteException;

    Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName, String productType,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) throws RemoteException;

    abstract class Stub extends Binder implements IInAppPurchaseService {
        private static final String DESCRIPTOR = "com.onestore.extern.iap.IInAppPurchaseService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppPurchaseService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppPurchaseService) {
                return (IInAppPurchaseService) local;
            }
            // AIDL-generated asInterface wraps a binder from another process in a Proxy that makes
            // transact calls. This stub throws instead, and Stub has no onTransact to serve such
            // calls.
            throw new IllegalArgumentException("not a same-process " + DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
