/*
 * Handles subscription purchase and restore through Google in-app billing via IabManager.
 * initialize builds the manager with the key from resources and starts setup, which runs
 * asynchronously. A restore asked for before setup finishes is deferred through
 * restoreOnSetupFinished and run once setup succeeds. Purchases launch a flow under RC_REQUEST,
 * and its result must come back through onActivityResult. Successful purchases and owned
 * subscriptions are saved to the server via RSSManager with the save handler. An inventory query
 * that saves nothing sends message 16 with failure.
 */
package net.elnolor.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;

import net.elnolor.replica.HttpConnectionListener;
import net.elnolor.replica.RSSManager;
import net.elnolor.ui.R;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SubscribeAdapterGoogle implements SubscribeAdapter {
  private Logger logger = LoggerFactory.getLogger(S.log.activitySubscribe);
  private RSSManager rssManager;
  private Handler saveHandler;

  /**
   * Set when restore is called before setup is done and never cleared afterwards.
   */
  private boolean restoreOnSetupFinished = false;
  private IabManager iabManager;
  
  private static final int RC_REQUEST = 10001; // arbitrary number
  
  public void initialize(Context context, Handler saveHandler) {
    logger.debug("Creating IAB helper.");
    
    this.saveHandler = saveHandler;
    rssManager = RSSManager.getInstance(context);
    
    // read the public key from resources
    String localEncodedPublicKey = context.getString(net.elnolor.ui.R.string.gk);
    
    // These values only feed debug logs that compare them with the resource key; they don't affect
    // setup.
    String randomGK = U.getRandom(context);
    
    if (randomGK != null) {
      logger.debug("Equals random = " + localEncodedPublicKey.equals(randomGK));
    }
    String compoundGK = U.getCompoundGK(context);
    logger.debug("Equals string = " + localEncodedPublicKey.equals(compoundGK));

    iabManager = new IabManager(context, localEncodedPublicKey);
    // enable debug logging (for a production application, you should set this to false).
    iabManager.enableDebugLogging(true);
    
    // start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    logger.debug("Starting setup.");
    iabManager.startSetup(new IabManager.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        logger.debug("Setup finished.");

        // On setup failure a deferred restore is dropped, so no message 16 reaches the screen and
        // it stays open.
        if (!result.isSuccess()) {
          // Oh noes, there was a problem.
          logger.error("Problem setting up in-app billing: " + result);
          return;
        }

        // Runs the restore that was deferred because restore was called before setup finished.
        if (restoreOnSetupFinished) {
          // IAB is fully set up. Now, let's get an inventory of stuff we own.
          iabManager.queryInventoryAsync(mGotInventoryListener);
        }
      }
     });
  }
  
  // Callback for when a purchase is finished
  IabManager.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabManager.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      logger.debug("Purchase finished: " + result + ", purchase: " + purchase);

      // Failed or cancelled purchases return silently, leaving the screen open.
      if (result.isFailure()) {
        return;      
      } 
          
      logger.debug("Purchase successful. Saving");
      // Unlike the inventory path, the purchase time is passed as null here.
      rssManager.saveSubscriptionTransaction(saveHandler, purchase.getSku(), purchase.getToken(), null, 
          new HttpConnectionListener.DefaultImplementation());
    }
  };
  
  // Listener that's called when we finish querying the items and subscriptions we own
  IabManager.QueryInventoryFinishedListener mGotInventoryListener = new IabManager.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      logger.debug("Query inventory finished.");
      
      int saved = 0;
      
      try {
        // Is it a failure?
        if (result.isFailure()) {
          // This return still runs the finally block, so a failed query sends the failure message.
          return;
        }
  
        logger.debug("Query inventory was successful.");
  
        List<Purchase> purches = inventory.getAllPurchases();
        for (Purchase purchase : purches) {
          logger.debug("PUR " + purchase);
          
          // Only items of type "subs" are saved and counted.
          if ("subs".equals(purchase.getItemType())) { 
            rssManager.saveSubscriptionTransaction(saveHandler, purchase.getSku(), purchase.getToken(), 
                purchase.getPurchaseTime(), new HttpConnectionListener.DefaultImplementation());   
            saved++;
          }
        }
      } finally {
        // With nothing saved, message 16 with arg1 0 and arg2 -1 makes the screen finish with
        // result 1, for example when the inventory holds only non-subscription items.
        if (saved == 0) {
          saveHandler.sendMessage(saveHandler.obtainMessage(16, 0, -1, null));
        }
      }

      // Reached only when the try block did not return early.
      logger.debug("Initial inventory query finished; enabling main UI.");
    }
  };
  
  public void onDestroy() {
    // VERY IMPORTANT. don't forget to  dispose of the helper
    iabManager.dispose();
  }
  
  public void onResume() {
  }
  
  public void subscribe(Activity activity, String productId) {
    logger.debug("subscribe() for " + productId);
    // Without subscription support, only an error is logged and the screen gets no message.
    if (!iabManager.subscriptionsSupported()) {
      logger.error("Subscriptions not supported on your device yet. Sorry!");
    } else {
      String payload = "";
      logger.debug("Launching purchase flow.");
      iabManager.launchPurchaseFlow(activity, productId, "subs", 
              RC_REQUEST, mPurchaseFinishedListener, payload);
    }
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Tells the screen whether IabManager consumed the result, which decides whether the screen's
    // superclass sees it.
    if (!iabManager.handleActivityResult(requestCode,resultCode, data)) {
      return false;
    } else {
      logger.debug("onActivityResult handled by IABUtil.");
      return true;
    }
  }

  public void restore() {
    // Queries now if setup is done; otherwise the query is deferred until setup succeeds.
    if (iabManager.getSetupDone()) {
      iabManager.queryInventoryAsync(mGotInventoryListener);     
    } else {
      restoreOnSetupFinished = true;
    }
  }
}
