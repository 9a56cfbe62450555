/*
 * Stand-in: the binder interface of the Google Play market's in-app billing service, which is not rebuilt here.
 * Written by hand with only the calls that net.elnolor.iab.IabManager makes; its transaction codes and bundle
 * layout are this project's own, so it reaches StandInBillingService and not a real market.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
  int RESULT_OK = 0;
  int RESULT_BILLING_UNAVAILABLE = 3;

  String RESPONSE_CODE = "RESPONSE_CODE";
  String BUY_INTENT = "BUY_INTENT";
  String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
  String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

  /** RESULT_OK when items of this type ("inapp" or "subs") can be bought. */
  int isBillingSupported(String packageName, String type) throws RemoteException;

  /** RESPONSE_CODE and, on RESULT_OK, a PendingIntent under BUY_INTENT whose result carries the purchase. */
  Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) throws RemoteException;

  /** RESPONSE_CODE and the owned purchases of this type: their data and signatures, in two lists of one order. */
  Bundle getPurchases(String packageName, String type) throws RemoteException;

  abstract class Stub extends Binder implements IInAppBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    /**
     * Unlike the real billing interface, whose calls begin with an API version argument and whose
     * getPurchases also takes a continuation token, these calls carry only the strings shown, so
     * their parcels differ from the real service's.
     */
    private static final int CALL_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
    private static final int CALL_GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int CALL_GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 2;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInAppBillingService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case CALL_IS_BILLING_SUPPORTED:
          data.enforceInterface(DESCRIPTOR);
          int response = isBillingSupported(data.readString(), data.readString());
          reply.writeNoException();
          reply.writeInt(response);
          return true;
        case CALL_GET_BUY_INTENT:
          data.enforceInterface(DESCRIPTOR);
          Bundle buyIntent = getBuyIntent(data.readString(), data.readString(), data.readString(), data.readString());
          reply.writeNoException();
          reply.writeBundle(buyIntent);
          return true;
        case CALL_GET_PURCHASES:
          data.enforceInterface(DESCRIPTOR);
          Bundle purchases = getPurchases(data.readString(), data.readString());
          reply.writeNoException();
          reply.writeBundle(purchases);
          return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IInAppBillingService {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      private Parcel call(int code, String... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          for (String arg : args) {
            data.writeString(arg);
          }
          remote.transact(code, data, reply, 0);
          reply.readException();
          return reply;
        } catch (RemoteException | RuntimeException e) {
          reply.recycle();
          throw e;
        } finally {
          data.recycle();
        }
      }

      @Override
      public int isBillingSupported(String packageName, String type) throws RemoteException {
        Parcel reply = call(CALL_IS_BILLING_SUPPORTED, packageName, type);
        try {
          return reply.readInt();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) throws RemoteException {
        Parcel reply = call(CALL_GET_BUY_INTENT, packageName, sku, type, developerPayload);
        try {
          return reply.readBundle(Stub.class.getClassLoader());
        } finally {
          reply.recycle();
        }
      }

      @Override
      public Bundle getPurchases(String packageName, String type) throws RemoteException {
        Parcel reply = call(CALL_GET_PURCHASES, packageName, type);
        try {
          return reply.readBundle(Stub.class.getClassLoader());
        } finally {
          reply.recycle();
        }
      }
    }
  }
}
