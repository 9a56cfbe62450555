/*
 * Drives the subscription screen as its web page would, by calling its JavaScript interface and
 * following its links, while the market's billing binder is the one from the market field and the
 * content server records what the app sends. KeyedApplication lets a test choose the key
 * R.string.gk returns, the key restored purchases are checked against, as the second test shows.
 * The tests check the result code the screen finishes with, the saveTransaction requests that
 * reach the server, and the MPP_SIGN_IN flag in the app's preferences.
 */
package net.elnolor.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.elnolor.AppTest;
import net.elnolor.ui.ApplicationReplica;
import net.elnolor.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = ActivitySubscriptionScreenTest.KeyedApplication.class)
public class ActivitySubscriptionScreenTest extends AppTest {
  /** The app's own Application, except that R.string.gk (empty as shipped) answers the key the test sets. */
  public static class KeyedApplication extends ApplicationReplica {
    /**
     * Read on each getString call rather than copied, so a test may set it after the Resources
     * were first built.
     */
    String publicKey = "";
    private Resources keyed;

    @Override
    public Resources getResources() {
      // Built once and cached, so every caller gets the overriding Resources; it shares the base's
      // assets, display metrics and configuration.
      if (keyed == null) {
        Resources base = super.getResources();
        keyed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
          @Override
          public String getString(int id) {
            // Only this id is changed; every other id, and the other getters, come from the base
            // resources.
            return id == R.string.gk ? publicKey : super.getString(id);
          }
        };
      }
      return keyed;
    }
  }

  /**
   * One instance per test; its binder is registered in setUp, so purchases a test adds afterwards
   * are on the service the app binds to.
   */
  private final StandInBillingService market = new StandInBillingService();

  /**
   * SHA1withRSA over the UTF-8 bytes, Base64-encoded, the form passed to addPurchase as a
   * purchase's signature.
   */
  private static String sign(KeyPair keys, String data) throws Exception {
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(data.getBytes("UTF-8"));
    return Base64.getEncoder().encodeToString(signer.sign());
  }

  private static KeyPair newKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // Each call makes a new random pair, which is how the forged purchase gets a signature from a
    // key the app does not hold.
    generator.initialize(1024);
    return generator.generateKeyPair();
  }

  @Before
  public void setUp() throws Exception {
    startServer();
    // Binds the market package's component name to the market's binder, so the app's bind to that
    // component gets it.
    shadowOf(app()).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", StandInBillingService.class.getName()), market.onBind(null));
  }

  private Activity open() throws Exception {
    // The screen is handed the page's path through the FILE_NAME extra, so a minimal page is
    // written to the cache directory first.
    File page = new File(app().getCacheDir(), "subscription.html");
    Files.write(page.toPath(), "<html><body>Subscribe</body></html>".getBytes(StandardCharsets.UTF_8));
    Intent intent = new Intent(app(), ActivitySubscriptionScreen.class).putExtra("FILE_NAME", page.getPath());
    return Robolectric.buildActivity(ActivitySubscriptionScreen.class, intent).setup().get();
  }

  /** Calls the screen's JavaScript interface as its page does. */
  private void callPage(Activity screen, String name, String... args) throws Exception {
    // The object registered under the name "Android"; setAccessible below lets its method be
    // invoked even if its class is not public.
    Object android = shadowOf((WebView) screen.findViewById(R.id.web_view_body)).getJavascriptInterface("Android");
    // Any arguments look up a method taking one String, so only zero or one argument works here.
    Method method = android.getClass().getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
    method.setAccessible(true);
    method.invoke(android, (Object[]) args);
  }

  /** Follows a link of the screen's page as its WebView does. */
  private void followLink(Activity screen, String url) {
    WebView webView = (WebView) screen.findViewById(R.id.web_view_body);
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
  }

  /** Opens the subscription screen and calls restore as its page's JavaScript does, until the screen finishes. */
  private Activity restore() throws Exception {
    final Activity activity = open();
    callPage(activity, "restoreSubscriptions");
    // Restore runs in the background; the test waits until the screen calls finish, for at most 10
    // s.
    runUntil(() -> activity.isFinishing(), 10000);
    return activity;
  }

  /**
   * Keeps only the saveTransaction calls among every request the server received, in the order
   * received.
   */
  private List<ContentServer.Request> savedTransactions() {
    List<ContentServer.Request> saved = new ArrayList<>();
    for (ContentServer.Request request : server.getReceived()) {
      if ("saveTransaction".equals(request.methodName)) {
        saved.add(request);
      }
    }
    return saved;
  }

  @Test
  public void restoreWithNothingPaidSendsNothingSaved() throws Exception {
    Activity activity = restore();
    // 1 is Activity.RESULT_FIRST_USER, not RESULT_OK, when nothing was restored.
    assertEquals(1, shadowOf(activity).getResultCode());
    assertEquals(0, savedTransactions().size());
  }

  @Test
  public void restoreSavesOnlyTheSubscriptionSignedForTheAppsKey() throws Exception {
    KeyPair keys = newKeys();
    ((KeyedApplication) app()).publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    String data = "{\"productId\":\"monthly\",\"purchaseToken\":\"token-1\",\"purchaseTime\":1700000000000}";
    String forged = "{\"productId\":\"yearly\",\"purchaseToken\":\"token-2\",\"purchaseTime\":1700000000000}";
    // Two subscriptions, only the first signed with the key the app holds; the second's signature
    // is from a fresh pair, so exactly one saveTransaction is expected.
    market.addPurchase("subs", data, sign(keys, data));
    market.addPurchase("subs", forged, sign(newKeys(), forged));
    server.grantSubscription(USER_ID);

    Activity activity = restore();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    List<ContentServer.Request> saved = savedTransactions();
    assertEquals(1, saved.size());
    assertEquals("monthly", saved.get(0).params.get("productId"));
    // The purchase time travels as the pt parameter in milliseconds as a decimal string, and the
    // purchase token as the request body.
    assertEquals("1700000000000", saved.get(0).params.get("pt"));
    assertEquals("token-1", new String(saved.get(0).body, StandardCharsets.UTF_8));
  }

  @Test
  public void subscribingIsUnpaidAndEmailSignInAndSignOutSetAndClearTheAccount() throws Exception {
    SharedPreferences prefs = app().getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
    final Activity screen = open();
    // The IabManager is reached through the screen's private subscribeAdapter field, so the test
    // can wait for setup to report subscriptions supported before subscribing.
    final IabManager iab = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "subscribeAdapter"), "iabManager");
    runUntil(() -> iab.subscriptionsSupported(), 10000);
    callPage(screen, "subscribe", "gazette.monthly");
    // Draining the main looper lets the purchase attempt run; it completes nothing, so the screen
    // stays open and nothing is saved.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(screen.isFinishing());
    assertEquals(0, savedTransactions().size());

    // The server signs in only a subscriber's e-mail.
    String signIn = "adrenalin://signin?email=reader%40example.org&pass=secret";
    followLink(screen, signIn);
    // Before any subscription is granted, the link ends in an error dialog and no sign-in flag is
    // stored.
    runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
    assertEquals(screen.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertNull(prefs.getString("MPP_SIGN_IN", null));
    // After the grant the same link signs in: the screen finishes with RESULT_OK and MPP_SIGN_IN
    // becomes "1".
    server.grantSubscription(USER_ID);
    followLink(screen, signIn);
    runUntil(() -> screen.isFinishing(), 10000);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("1", prefs.getString("MPP_SIGN_IN", null));

    // Sign-out goes through a freshly opened screen, as the first one has finished; it sets the
    // flag to "0" rather than removing it.
    followLink(open(), "adrenalin://signout?action=mppsignout");
    runUntil(() -> "0".equals(prefs.getString("MPP_SIGN_IN", null)), 10000);
  }
}
