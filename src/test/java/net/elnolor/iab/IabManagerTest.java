package net.elnolor.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IabManagerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private IabResult setupResult;
  private Inventory inventory;

  static String sign(KeyPair keys, String data) throws Exception {
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(data.getBytes("UTF-8"));
    return Base64.getEncoder().encodeToString(signer.sign());
  }

  static KeyPair newKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    return generator.generateKeyPair();
  }

  private IabManager setUp(String publicKey) {
    IabManager manager = new IabManager(app, publicKey);
    manager.startSetup(new IabManager.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        setupResult = result;
      }
    });
    shadowOf(Looper.getMainLooper()).idle();
    return manager;
  }

  private List<Purchase> ownedPurchases(IabManager manager) throws InterruptedException {
    inventory = null;
    manager.queryInventoryAsync(new IabManager.QueryInventoryFinishedListener() {
      public void onQueryInventoryFinished(IabResult result, Inventory found) {
        assertTrue(result.toString(), result.isSuccess());
        inventory = found;
      }
    });
    for (int i = 0; i < 250 && inventory == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return inventory.getAllPurchases();
  }

  @Test
  public void setupWithNoBillingServiceEndsInFailure() {
    IabManager manager = setUp("");
    assertTrue(setupResult.isFailure());
    assertFalse(manager.getSetupDone());
  }

  @Test
  public void onlyPurchasesSignedForTheAppsKeyAreOwned() throws Exception {
    KeyPair market = newKeys();
    String signed = "{\"productId\":\"monthly\",\"purchaseToken\":\"token-1\",\"purchaseTime\":1700000000000}";
    String forged = "{\"productId\":\"yearly\",\"purchaseToken\":\"token-2\",\"purchaseTime\":1700000000000}";
    StandInBillingService standIn = new StandInBillingService();
    standIn.addPurchase("subs", signed, sign(market, signed));
    standIn.addPurchase("subs", forged, sign(newKeys(), forged));
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", StandInBillingService.class.getName()), standIn.onBind(null));

    List<Purchase> owned = ownedPurchases(setUp(Base64.getEncoder().encodeToString(market.getPublic().getEncoded())));
    assertEquals(1, owned.size());
    assertEquals("monthly", owned.get(0).getSku());
    assertEquals("token-1", owned.get(0).getToken());

    // The app's own key string (R.string.gk) is empty here: with it no purchase counts.
    assertTrue(ownedPurchases(setUp("")).isEmpty());
  }
}
