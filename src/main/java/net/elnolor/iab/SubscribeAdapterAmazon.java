/*
 * Handles subscription purchase and restore through the Amazon purchasing service, whose replies
 * arrive on a registered listener. onResume asks for user data, and a successful reply stores the
 * Amazon user id in private preferences. subscribe refuses to purchase until that id exists.
 * Subscription receipts from a purchase or a restore go to the server through RSSManager together
 * with the save handler. A receipt is reported fulfilled only when the server call returns success
 * 1. A restore that saves nothing sends message 16 with failure so the screen closes.
 */
package net.elnolor.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.HttpConnectionListener;
import net.elnolor.replica.RSSManager;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SubscribeAdapterAmazon implements SubscribeAdapter {
  private Logger logger = LoggerFactory.getLogger(S.log.activitySubscribe);
  private RSSManager rssManager;
  private Handler saveHandler;
  private SharedPreferences preferences;

  public void initialize(Context context, Handler saveHandler) {
    this.saveHandler = saveHandler;
    
    rssManager = RSSManager.getInstance(context);
    // The value under "AMAZON_USER_ID" is the state shared between the listener callbacks and
    // subscribe.
    preferences = context.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
    // The listener must be registered before any PurchasingService request; onResume runs after
    // onStart, so the user-data reply finds it in place.
    PurchasingService.registerListener(context, new AmazonSubscribeObserver());
  }
  
  public void subscribe(Activity activity, String productId) {
    logger.debug("subscribe() for " + productId);
    // Until a user-data reply has stored an id, a purchase is skipped with only a log line;
    // nothing reaches the handler, so the screen stays open.
    if (!preferences.contains("AMAZON_USER_ID")) {
      logger.error("Subscriptions not supported on your device yet. Sorry!");
    } else {
      PurchasingService.purchase(productId);
    }
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Amazon purchases don't come back through activity results, so every result goes on to the
    // screen's superclass.
    return false;
  }

  public void restore() {
    logger.debug("restoreSubscriptions()");
    // The receipts come back in onPurchaseUpdatesResponse.
    PurchasingService.getPurchaseUpdates(true);
  }

  public void onResume() {
    // Refreshes the stored user id on each resume; the reply lands in onUserDataResponse.
    PurchasingService.getUserData();
  }
  
  public void onDestroy() {
  }
  
  /**
   * Keeps the receipt id so the server reply can confirm fulfillment for that exact receipt.
   */
  private static class HttpConnectionListenerImpl extends HttpConnectionListener.DefaultImplementation {
    private String receiptId;

    public HttpConnectionListenerImpl(String receiptId) {
      this.receiptId = receiptId;
    }
    
    @Override
    public void onComplete(HttpConnection.CallbackParam callbackParam) {
      // Only success value 1 marks the receipt fulfilled; any other outcome sends nothing to
      // Amazon.
      if (callbackParam.getSuccess() == 1) {
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
      }
    }
  }
 
  private class AmazonSubscribeObserver implements PurchasingListener {
    @Override
    public void onUserDataResponse(UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        logger.info("onUserDataResponse recieved: Response -" + response);
        logger.debug("RequestId:" + response.getRequestId()
                + " IdRequestStatus:" + status);

        // Statuses other than SUCCESSFUL leave any stored id unchanged.
        switch (status) {
            case SUCCESSFUL:
                preferences.edit().putString("AMAZON_USER_ID", response.getUserData().getUserId()).commit();
                logger.info("save amazonId {}", response.getUserData().getUserId());
                break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        logger.info("onItemDataResponse received " + response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
      logger.info("onPurchaseResponse received purchaseResponse:" + purchaseResponse);
      
      UserData userData = purchaseResponse.getUserData();
      // A user id that differs from the stored one, including when none is stored, replaces it and
      // drops this response, so its receipt is not saved.
      if (!userData.getUserId().equals(preferences.getString("AMAZON_USER_ID", null))) {
        preferences.edit().putString("AMAZON_USER_ID", userData.getUserId()).commit();
        logger.info("save amazonId {}", userData.getUserId());
        return; //reset received, wait for a new one
      }
      
      final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
      
      switch (status) {
        case SUCCESSFUL:
          final Receipt receipt = purchaseResponse.getReceipt();
          
          logger.debug("Receipt: ItemType: {} Sku: {} SubscriptionPeriod: {}", 
              receipt.getProductType(), receipt.getSku(), receipt.getCancelDate());
          
          // Only subscription receipts are saved; the null is the slot where the Google adapter
          // passes the purchase time.
          if (ProductType.SUBSCRIPTION.equals(receipt.getProductType())) {
            rssManager.saveSubscriptionTransaction(saveHandler, receipt.getSku(), receipt.getReceiptId(), null, 
                new HttpConnectionListenerImpl(receipt.getReceiptId()));
          }
          break;
      }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
      logger.debug("onPurchaseUpdatesReceived received: Response - " + response);
      
      // Counts receipts handed to the server; the finally block reads it.
      int saved = 0;
      
      try {
        final UserData userData = response.getUserData();
        // These returns still run the finally block, so a missing or mismatched user id sends the
        // failure message.
        if (userData == null || userData.getUserId()==null) {
          return; // no UserData received, wait for a new one
        }
        
        if (!userData.getUserId().equals(preferences.getString("AMAZON_USER_ID", null))) {
          return; //reset received, wait for a new one
        }       
        
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        
        // Any other status falls through with saved still 0.
        switch (status) {
          case SUCCESSFUL:
            List<Receipt> receipts = response.getReceipts(); 
            for (Receipt receipt : receipts) {
              logger.debug("PUR " + receipt);
              
              if (ProductType.SUBSCRIPTION.equals(receipt.getProductType())) { 
                rssManager.saveSubscriptionTransaction(saveHandler, receipt.getSku(), receipt.getReceiptId(), null, 
                    new HttpConnectionListenerImpl(receipt.getReceiptId()));
                saved++;
              }
            }
                            
            break;
            
          case FAILED:
            logger.error("Failed to query inventory");
            break;
        }
      } finally {
        // With nothing saved, message 16 with arg1 0 and arg2 -1 makes the screen finish with
        // result 1. A successful reply that holds only non-subscription receipts ends the same
        // way.
        if (saved == 0) {
          saveHandler.sendMessage(saveHandler.obtainMessage(16, 0, -1, null));
        }
      }
    }
 }
}
