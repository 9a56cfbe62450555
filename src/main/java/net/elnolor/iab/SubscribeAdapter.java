/*
 * Store-neutral contract the subscription screen drives: initialize with the save-result handler
 * before subscribe or restore, then forward resume, destroy and activity-result calls.
 */
package net.elnolor.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public interface SubscribeAdapter {
  public void initialize(Context context, Handler saveHandler);
  public void subscribe(Activity activity, String productId);
  public boolean onActivityResult(int requestCode, int resultCode, Intent data);
  public void restore();
  public void onResume();
  public void onDestroy();
}
