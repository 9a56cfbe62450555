/*
 * Stand-in for the Google Play market's in-app billing service, which is not rebuilt here. It answers unpaid:
 * it owns no purchases, and a purchase request does not complete (billing unavailable, no buy intent). Only a
 * test's own call to addPurchase gives it a purchase; nothing in the app calls it. The app's manifest does not
 * declare it: under Robolectric the test or the start registers its binder for the market's billing intent.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StandInBillingService extends Service {
  private final ArrayList<String[]> purchases = new ArrayList<String[]>();

  /** For tests: the market now owns this purchase (its data and the signature the test made for it). */
  public synchronized void addPurchase(String type, String purchaseData, String signature) {
    purchases.add(new String[] {type, purchaseData, signature});
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
    @Override
    public int isBillingSupported(String packageName, String type) {
      return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) {
      Bundle bundle = new Bundle();
      bundle.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
      return bundle;
    }

    @Override
    public Bundle getPurchases(String packageName, String type) {
      ArrayList<String> data = new ArrayList<String>();
      ArrayList<String> signatures = new ArrayList<String>();
      synchronized (StandInBillingService.this) {
        for (String[] purchase : purchases) {
          if (purchase[0].equals(type)) {
            data.add(purchase[1]);
            signatures.add(purchase[2]);
          }
        }
      }
      Bundle bundle = new Bundle();
      bundle.putInt(RESPONSE_CODE, RESULT_OK);
      // The market's reply also carries INAPP_PURCHASE_ITEM_LIST and a continuation token, but
      // this one holds only data and signatures.
      bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
      bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
      return bundle;
    }
  };
}
