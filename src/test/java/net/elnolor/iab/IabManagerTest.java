/*
 * Checks that billing setup with no billing service registered to bind to reports failure to its
 * listener and leaves setup not done; idling the main looper delivers the result before the
 * asserts.
 */
package net.elnolor.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.elnolor.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabManagerTest extends AppTest {
  private IabResult setupResult;

  @Test
  public void setupWithNoBillingServiceEndsInFailure() {
    IabManager manager = new IabManager(app(), "");
    manager.startSetup(new IabManager.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        setupResult = result;
      }
    });
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(setupResult.isFailure());
    assertFalse(manager.getSetupDone());
  }
}
