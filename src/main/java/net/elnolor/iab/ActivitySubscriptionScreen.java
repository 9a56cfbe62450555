/*
 * Shows a subscription page in the inherited web view and lets the page's script drive purchases
 * through a store-specific SubscribeAdapter. The page file comes from the starting intent. The
 * script reaches the activity through the bridge registered as "Android". The adapter is created
 * in onCreate and given the result handler in onStart. It then receives resume, destroy and
 * activity-result calls. When the handler gets a message with what 16, it turns the success flag
 * and HTTP code into the activity result and finishes.
 */
package net.elnolor.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;

import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.ui.ActivityWebBase;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.LoggerFactory;

public class ActivitySubscriptionScreen extends ActivityWebBase {
  private SubscribeAdapter subscribeAdapter;
  private Handler handler = new HandlerImpl();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    logger = LoggerFactory.getLogger(S.log.activitySubscribe);
    
    // The bridge is registered before loadFile, so its methods are already exposed when the page's
    // script first runs.
    webView.addJavascriptInterface(new JSInvoker(), "Android");
    
    fileName = getIntent().getStringExtra(S.bundle.FILE_NAME);
    loadFile();
    // The adapter is created here but only initialized in onStart, where it receives the handler;
    // onStart repeats that call each time the activity restarts.
    subscribeAdapter = getSubscribeAdapterInstance(getApplicationContext());
  }
  
  @Override
  public void onStart() {
    super.onStart();
    subscribeAdapter.initialize(getApplicationContext(), handler);
    PublicationsDbHelper.disableSwitchToAndroidUserId(this);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    subscribeAdapter.onResume();
  }

  @Override
  public void onDestroy() {
    // The adapter is disposed before the superclass tears the activity down.
    subscribeAdapter.onDestroy();
    super.onDestroy();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    
    // The adapter sees every result first; only results it reports as unhandled reach the
    // superclass.
    if (!subscribeAdapter.onActivityResult(requestCode, resultCode, data) ) {
      // not handled, so handle it ourselves (here's where you'd
      // perform any handling of activity results not related to in-app
      // billing...
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  public static void start(Activity activity, String fileName) {
    Intent intent = new Intent(activity, ActivitySubscriptionScreen.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.putExtra(S.bundle.FILE_NAME, fileName);
    // Request code 1 lets the caller pick out this screen's result: RESULT_OK, 1 for a failed
    // save, or RESULT_CANCELED from close.
    activity.startActivityForResult(intent, 1);
  }
  
  private class JSInvoker { 
    public void subscribe(String sku) {
      subscribeAdapter.subscribe(ActivitySubscriptionScreen.this, sku);
    }
    
    public void restoreSubscriptions() {
      subscribeAdapter.restore();
    }
    
    public void close() {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
    
    public void uninstall(String packageName) {
      logger.info("uninstall() " + packageName);
      U.uninstall(ActivitySubscriptionScreen.this, packageName);
    }
  }
  
  private class HandlerImpl extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // An arg1 of 1 means success and any other value means failure; arg2 carries the HTTP status
      // code, or -1 when an adapter saved nothing.
      boolean success = msg.arg1 == 1 ? true : false;
      int code = msg.arg2;
      
      switch (msg.what) {
        case 16: 
          logger.debug("onSaveSubscriptionTransactionComplete success={} code={} response={}", 
                success, code, msg.obj);
          
          // Both must hold: success with code 500 still gives result 1.
          if (success && code == HttpURLConnection.HTTP_OK) {
            setResult(RESULT_OK);
          } else {
            setResult(1); // signup failed on the server
          }
          
          finish();
          break;
      }
    }
  }
  
  public static SubscribeAdapter getSubscribeAdapterInstance(Context context) {
    // Only the Amazon market gets the Amazon adapter; every other market falls to the Google
    // adapter.
    return (U.MARKET.AMAZON == U.getMarket(context)) ? new SubscribeAdapterAmazon() : new SubscribeAdapterGoogle();
  }

}
