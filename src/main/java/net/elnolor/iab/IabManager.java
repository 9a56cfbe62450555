package net.elnolor.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import net.elnolor.utils.S;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's side of Google Play in-app billing: binds the market's billing service, asks it what the
 * user owns and starts purchases. Every purchase must carry a signature that verifies against the
 * app's public key (base64 X.509, as given to the constructor); a purchase that does not is dropped.
 */
public class IabManager {
  public static final String ITEM_TYPE_INAPP = "inapp";
  public static final String ITEM_TYPE_SUBS = "subs";

  // IabManager's own result codes, beside the billing service's response codes.
  private static final int ERROR_SERVICE = -1;
  private static final int ERROR_BAD_RESPONSE = -2;
  private static final int ERROR_VERIFICATION = -3;
  private static final int ERROR_CANCELED = -4;

  private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
  private static final String BILLING_PACKAGE = "com.android.vending";

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  private final Logger logger = LoggerFactory.getLogger(S.log.iabManager);
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Context context;
  private final String publicKey;
  private boolean debugLog = false;

  private volatile IInAppBillingService service;
  private ServiceConnection serviceConnection;
  private volatile boolean setupDone = false;
  private volatile boolean subscriptionsSupported = false;
  private volatile boolean disposed = false;

  private int purchaseRequestCode;
  private String purchaseItemType;
  private OnIabPurchaseFinishedListener purchaseListener;

  public IabManager(Context context, String base64PublicKey) {
    this.context = context.getApplicationContext();
    this.publicKey = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    debugLog = enable;
  }

  private void logDebug(String msg) {
    if (debugLog) {
      logger.debug(msg);
    }
  }

  public boolean getSetupDone() {
    return setupDone;
  }

  public boolean subscriptionsSupported() {
    return subscriptionsSupported;
  }

  /** Binds the billing service; the listener hears a failure when no billing service answers. */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    logDebug("Starting in-app billing setup.");
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName name) {
        logDebug("Billing service disconnected.");
        service = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        if (disposed) {
          return;
        }
        service = IInAppBillingService.Stub.asInterface(binder);
        listener.onIabSetupFinished(checkBillingSupport());
      }
    };

    Intent intent = new Intent(BILLING_ACTION);
    intent.setPackage(BILLING_PACKAGE);
    if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
      serviceConnection = null;
      listener.onIabSetupFinished(new IabResult(ERROR_SERVICE, "Billing service unavailable on device."));
    }
  }

  private IabResult checkBillingSupport() {
    IInAppBillingService billing = service;
    if (billing == null) {
      return new IabResult(ERROR_SERVICE, "Billing service unavailable on device.");
    }
    try {
      String packageName = context.getPackageName();
      int response = billing.isBillingSupported(packageName, ITEM_TYPE_INAPP);
      if (response != IInAppBillingService.RESULT_OK) {
        return new IabResult(response, "Error checking for billing support.");
      }
      subscriptionsSupported = billing.isBillingSupported(packageName, ITEM_TYPE_SUBS) == IInAppBillingService.RESULT_OK;
      logDebug("Subscriptions " + (subscriptionsSupported ? "" : "NOT ") + "supported.");
    } catch (RemoteException e) {
      return new IabResult(ERROR_SERVICE, "RemoteException while setting up in-app billing.");
    }
    setupDone = true;
    return new IabResult(IInAppBillingService.RESULT_OK, "Setup successful.");
  }

  public void dispose() {
    logDebug("Disposing.");
    disposed = true;
    setupDone = false;
    if (serviceConnection != null) {
      context.unbindService(serviceConnection);
      serviceConnection = null;
    }
    service = null;
    purchaseListener = null;
  }

  /** Starts the market's purchase screen; its result comes back through handleActivityResult. */
  public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
      OnIabPurchaseFinishedListener listener, String extraData) {
    IInAppBillingService billing = service;
    if (!setupDone || billing == null) {
      listener.onIabPurchaseFinished(new IabResult(ERROR_SERVICE, "In-app billing is not set up."), null);
      return;
    }
    if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
      listener.onIabPurchaseFinished(new IabResult(ERROR_SERVICE, "Subscriptions are not available."), null);
      return;
    }
    try {
      logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
      Bundle buyIntentBundle = billing.getBuyIntent(context.getPackageName(), sku, itemType, extraData);
      int response = buyIntentBundle.getInt(IInAppBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
      PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
      if (response != IInAppBillingService.RESULT_OK || pendingIntent == null) {
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
        return;
      }
      purchaseRequestCode = requestCode;
      purchaseItemType = itemType;
      purchaseListener = listener;
      activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      purchaseListener = null;
      listener.onIabPurchaseFinished(new IabResult(ERROR_SERVICE, "Failed to send the purchase intent."), null);
    } catch (RemoteException e) {
      listener.onIabPurchaseFinished(new IabResult(ERROR_SERVICE, "Remote exception while starting the purchase."), null);
    }
  }

  /** Returns true when this is the result of the purchase flow started here, and hands it to its listener. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (purchaseListener == null || requestCode != purchaseRequestCode) {
      return false;
    }
    OnIabPurchaseFinishedListener listener = purchaseListener;
    purchaseListener = null;

    int response = (data == null) ? ERROR_BAD_RESPONSE
        : data.getIntExtra(IInAppBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
    if (resultCode != Activity.RESULT_OK || response != IInAppBillingService.RESULT_OK) {
      listener.onIabPurchaseFinished(new IabResult(resultCode != Activity.RESULT_OK ? ERROR_CANCELED : response,
          "Purchase not completed."), null);
      return true;
    }

    String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
    if (!verifyPurchase(purchaseData, data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE))) {
      listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION, "Signature verification failed."), null);
      return true;
    }
    try {
      Purchase purchase = new Purchase(purchaseItemType, purchaseData);
      listener.onIabPurchaseFinished(new IabResult(IInAppBillingService.RESULT_OK, "Success"), purchase);
    } catch (JSONException e) {
      listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
    }
    return true;
  }

  /** Asks the billing service, off the main thread, for the owned purchases; the listener hears on the main thread. */
  public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final Inventory inventory = new Inventory();
        final IabResult result = queryPurchases(inventory);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (!disposed) {
              listener.onQueryInventoryFinished(result, inventory);
            }
          }
        });
      }
    }, "IabManager inventory").start();
  }

  private IabResult queryPurchases(Inventory inventory) {
    IInAppBillingService billing = service;
    if (!setupDone || billing == null) {
      return new IabResult(ERROR_SERVICE, "In-app billing is not set up.");
    }
    try {
      String[] types = subscriptionsSupported ? new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS} : new String[] {ITEM_TYPE_INAPP};
      for (String type : types) {
        Bundle owned = billing.getPurchases(context.getPackageName(), type);
        int response = owned.getInt(IInAppBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
        if (response != IInAppBillingService.RESULT_OK) {
          return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> dataList = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
          return new IabResult(ERROR_BAD_RESPONSE, "Bad response querying owned items.");
        }
        for (int i = 0; i < dataList.size(); i++) {
          if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
            inventory.addPurchase(new Purchase(type, dataList.get(i)));
          } else {
            logger.warn("Purchase signature verification FAILED, not adding item: " + dataList.get(i));
          }
        }
      }
    } catch (RemoteException e) {
      return new IabResult(ERROR_SERVICE, "Remote exception while refreshing inventory.");
    } catch (JSONException e) {
      return new IabResult(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
    }
    return new IabResult(IInAppBillingService.RESULT_OK, "Inventory refresh successful.");
  }

  /** True only when the signature is the SHA1withRSA signature of the data under the app's public key. */
  private boolean verifyPurchase(String signedData, String signature) {
    if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
      return false;
    }
    try {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      verifier.update(signedData.getBytes("UTF-8"));
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      logger.error("Signature verification failed: " + e);
      return false;
    }
  }
}
