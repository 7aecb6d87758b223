/*
 * Drives the Google Play billing backend through BillingManager against GooglePlayBillingService,
 * which Robolectric returns for Play's billing bind intent. Purchases are signed with RSA key
 * pairs made once per class, and the backend is given only the public half of KEYS, so OTHER_KEYS
 * and empty signatures must fail. Async tasks run inline and main-looper work runs on idle(), so
 * each request is followed by idle() before callbacks() turns the HANDLE callbacks into "method
 * module args" strings. PaidBillingService serves the purchases a test puts into pages and records
 * consumed tokens, which lets tests check what the backend reports and what it consumes.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.GooglePlayBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.manager.BillingManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingBackendGooglePlayTest {

  /**
   * BillingManager.configure gets this handle in setUp, and callbacks() reads only the callbacks
   * sent to it.
   */
  private static final int HANDLE = 9;
  private static final String BACKEND = "com.hg.framework.BillingBackendGooglePlay";
  /** Made by the test: the stand-in has no key, and only these tests sign purchases. */
  private static final KeyPair KEYS = keyPair();
  /**
   * This pair is never given to the backend, so any signature made with it must fail verification.
   */
  private static final KeyPair OTHER_KEYS = keyPair();

  /**
   * The stand-in set to paid, by the tests alone: it owns the purchases a test gives it, in pages
   * joined by continuation tokens, and records what is consumed.
   */
  static class PaidBillingService extends GooglePlayBillingService {
    /**
     * Page i is returned for continuation token "i", and a null token means page 0. Each entry is
     * {sku, purchase JSON, signature}.
     */
    final List<List<String[]>> pages = new ArrayList<>();
    /**
     * These are the purchase tokens, in the order consumePurchase received them.
     */
    final List<String> consumed = new ArrayList<>();

    PaidBillingService() {
      super(RuntimeEnvironment.getApplication());
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
      int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
      // The base result supplies the three lists that the loop appends to.
      Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
      for (String[] purchase : pages.get(page)) {
        result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(purchase[0]);
        result.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase[1]);
        result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(purchase[2]);
      }
      // A token is added only while a later page exists. With two pages, the first call returns
      // page 0 and token "1", and the second returns page 1 with no token.
      if (page + 1 < pages.size()) {
        result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(page + 1));
      }
      return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
      consumed.add(purchaseToken);
      // The token is recorded before delegating, so consumed lists every call the backend makes.
      return super.consumePurchase(apiVersion, packageName, purchaseToken);
    }
  }

  private ActivityController<Application> controller;
  private Application app;

  @Before
  public void setUp() {
    Engine.reset();
    // AsyncTasks run at once on the calling thread, so only the main looper needs idling.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    controller = Robolectric.buildActivity(Application.class).setup();
    app = controller.get();
    BillingManager.configure(HANDLE);
  }

  @After
  public void tearDown() {
    // This also runs for tests that never created "gp", such as
    // createRefusesWithoutDeveloperKeyOrItems.
    BillingManager.dispose("gp");
    idle();
  }

  private static KeyPair keyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      // If key generation fails, the AssertionError fails the static initialiser and with it the
      // whole class.
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static String sign(String data, PrivateKey key) throws Exception {
    // SHA1withRSA over data's bytes in the platform's default charset; the base64 result is what
    // the backend gets as the signature.
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(key);
    signer.update(data.getBytes());
    return Base64.getEncoder().encodeToString(signer.sign());
  }

  private static String purchase(String sku, String token) throws Exception {
    // The JSON holds only productId and purchaseToken. The token is what consumePurchase later
    // receives.
    return new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
  }

  /** The game's items: gold (consumable, "store.gold" in the store) and sword (managed). */
  private static HashMap<String, String> properties() {
    HashMap<String, String> properties = new HashMap<>();
    // getEncoded gives the X.509 form of the RSA public key, which is then base64-encoded.
    properties.put("googleplay.developer.key", Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
    // The game's "gold" maps to the store's "store.gold". "sword" has no mapping and keeps its own
    // id.
    properties.put("billingmanager.map.items.gold", "store.gold");
    properties.put("billingmanager.consumable.item.0", "gold");
    properties.put("billingmanager.managed.item.0", "sword");
    return properties;
  }

  /** Binds the service for Play's intent, as the host does, then creates and inits the backend. */
  private void start(GooglePlayBillingService service) throws Exception {
    // Prices are in micros: 990000 means 0.99.
    service.addProduct("store.gold", "Gold", "0.99 EUR", 990000, "EUR");
    service.addProduct("sword", "Sword", "1.99 EUR", 1990000, "EUR");
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    // Binding this intent now connects to the given service instead of to a real Play package.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
    assertTrue(BillingManager.create("gp", BACKEND, properties()));
    BillingManager.init("gp");
    // This runs the connection and any setup work the init posted.
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The callbacks as "method module [args]". */
  private static List<String> callbacks() {
    List<String> found = new ArrayList<>();
    for (Engine.Callback callback : Engine.callbacksFor(HANDLE)) {
      // Null args become an empty string, which gives strings such as "4 gp " with a trailing
      // space.
      found.add(callback.method + " " + callback.module + " " + String.join(",", callback.args == null ? new String[0] : callback.args));
    }
    return found;
  }

  /** The buy flow as the host runs it: the stand-in's purchase screen opens and its result comes back. */
  private void finishBuyFlow() {
    Intent screen = shadowOf(app).getNextStartedActivity();
    // Setting up the screen runs it to its result. The unpaid service's result is reported as user
    // canceled.
    ShadowActivity result = shadowOf(Robolectric.buildActivity(GooglePlayBillingService.PurchaseScreen.class, screen).setup().get());
    // The request code of the last intent-sender request sends the result back to the backend, as
    // Play's own result would arrive.
    app.onActivityResult(shadowOf(app).getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultIntent());
  }

  /** The buy flow ended by Play with the given purchase data and signature (the test's paid path). */
  private void payBuyFlow(String data, String signature) {
    // RESPONSE_CODE 0 together with data and a signature is the shape of a successful purchase
    // result.
    Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
        .putExtra("INAPP_DATA_SIGNATURE", signature);
    app.onActivityResult(shadowOf(app).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
  }

  @Test
  public void createRefusesWithoutDeveloperKeyOrItems() {
    HashMap<String, String> noKey = properties();
    noKey.remove("googleplay.developer.key");
    assertFalse(BillingManager.create("gp", BACKEND, noKey));
    HashMap<String, String> noItems = properties();
    noItems.remove("billingmanager.consumable.item.0");
    noItems.remove("billingmanager.managed.item.0");
    // Removing the key, or removing both item lists, makes create return false.
    assertFalse(BillingManager.create("gp", BACKEND, noItems));
  }

  @Test
  public void reportsBillingSupported() throws Exception {
    start(new GooglePlayBillingService(RuntimeEnvironment.getApplication()));
    BillingManager.requestInAppPurchaseSupported("gp");
    idle();
    // Callback 3 with argument 1 is the answer "billing supported".
    assertEquals(List.of("3 gp 1"), callbacks());
  }

  @Test
  public void reportsItemInformationUnderTheGamesIds() throws Exception {
    start(new GooglePlayBillingService(RuntimeEnvironment.getApplication()));
    BillingManager.requestItemInformation("gp");
    idle();
    List<String> callbacks = callbacks();
    assertEquals(3, callbacks.size());
    // The store's "store.gold" is reported under the game's id "gold". containsAll is used because
    // these two callbacks come in no fixed order.
    assertTrue(callbacks.containsAll(List.of("5 gp gold,Gold,0.99 EUR", "5 gp sword,Sword,1.99 EUR")));
    // The closing callback 4 has no arguments and comes after both items.
    assertEquals("4 gp ", callbacks.get(2));
  }

  /** As on Android, an unbind calls no onServiceDisconnected, and unbinding what is not bound throws. */
  @Test
  public void disposeAfterAPauseUnbindsNothing() throws Exception {
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
    start(new GooglePlayBillingService(RuntimeEnvironment.getApplication()));
    controller.pause();
    // This is set only after the pause, so the test fails if dispose tries to unbind then.
    shadowApp.setUnbindServiceShouldThrowIllegalArgument(true);
    try {
      BillingManager.dispose("gp");
      idle();
    } finally {
      // It is reset so that tearDown's second dispose cannot throw.
      shadowApp.setUnbindServiceShouldThrowIllegalArgument(false);
    }
  }

  @Test
  public void unpaidBuyFlowFailsAsUserCanceledAndAnUnknownItemAsUnknown() throws Exception {
    start(new GooglePlayBillingService(RuntimeEnvironment.getApplication()));
    BillingManager.requestPurchase("gp", "gold");
    idle();
    finishBuyFlow();
    // "shield" is not configured, so it fails at once with code 0 and no buy flow opens.
    BillingManager.requestPurchase("gp", "shield");
    idle();
    assertEquals(List.of("1 gp gold,2", "1 gp shield,0"), callbacks());
  }

  @Test
  public void verifiedPurchaseSucceedsAndIsConsumedOnce() throws Exception {
    PaidBillingService service = new PaidBillingService();
    start(service);
    BillingManager.requestPurchase("gp", "gold");
    idle();
    String data = purchase("store.gold", "t1");
    payBuyFlow(data, sign(data, KEYS.getPrivate()));
    BillingManager.consumePurchase("gp", "gold");
    // Consuming twice passes "t1" to the service only once. The second call finds nothing owned
    // and sends no callback.
    BillingManager.consumePurchase("gp", "gold");
    idle();
    // Callback 0 with argument 1 means the purchase succeeded.
    assertEquals(List.of("0 gp gold,1"), callbacks());
    assertEquals(List.of("t1"), service.consumed);
  }

  @Test
  public void badOrMissingSignatureFailsAsDeveloperError() throws Exception {
    PaidBillingService service = new PaidBillingService();
    start(service);
    String data = purchase("store.gold", "t1");
    // One signature comes from OTHER_KEYS and one is empty. Each is reported as "1 gp gold,1" and
    // leaves nothing owned to consume.
    for (String signature : new String[] {sign(data, OTHER_KEYS.getPrivate()), ""}) {
      BillingManager.requestPurchase("gp", "gold");
      idle();
      payBuyFlow(data, signature);
    }
    BillingManager.consumePurchase("gp", "gold");
    idle();
    assertEquals(List.of("1 gp gold,1", "1 gp gold,1"), callbacks());
    assertEquals(List.of(), service.consumed);
  }

  @Test
  public void restoreAndPurchasesUpdatedReportVerifiedItemsAcrossPages() throws Exception {
    PaidBillingService service = new PaidBillingService();
    String gold = purchase("store.gold", "t1");
    String sword = purchase("sword", "t2");
    // On page 0, sword is signed with the wrong key. Only one sword is expected, so the bad entry
    // is dropped and page 1 has to be fetched through the token.
    service.pages.add(List.of(new String[] {"store.gold", gold, sign(gold, KEYS.getPrivate())},
        new String[] {"sword", sword, sign(sword, OTHER_KEYS.getPrivate())}));
    service.pages.add(List.<String[]>of(new String[] {"sword", sword, sign(sword, KEYS.getPrivate())}));
    start(service);
    BillingManager.requestRestorePurchases("gp");
    idle();
    assertEquals(List.of("2 gp gold,1", "2 gp sword,1"), callbacks());

    // This clears the restore's callbacks so the broadcast's callbacks are compared on their own.
    Engine.reset();
    // The purchases-updated broadcast reports the same verified items again.
    app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
    idle();
    BillingManager.consumePurchase("gp", "gold");
    BillingManager.consumePurchase("gp", "sword");
    idle();
    assertEquals(List.of("2 gp gold,1", "2 gp sword,1"), callbacks());
    // Only gold is consumable, so only its token reaches the service; the managed sword is kept.
    assertEquals(List.of("t1"), service.consumed);
  }

}
