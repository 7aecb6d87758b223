/*
 * Robolectric tests that drive dialog backends through DialogManager's static calls under the id
 * "dialog", then check three results: whether each dialog type may show, which URL the next
 * started activity opens, and which button indices reach the game on handle 10. Each test creates
 * a backend by class name with a property map, inits it and drains the main looper before
 * asserting, because the manager's work runs there. Several tests dispose a backend and create a
 * new one to show which state outlives it in shared preferences and which comes only from
 * properties.
 */
package com.hg.framework.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.DialogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogBackendTest {

  /**
   * Handle under which the game's button callbacks are read back in pressed(); BILLING_HANDLE
   * plays the same role for BillingManager.
   */
  private static final int HANDLE = 10;
  private static final int BILLING_HANDLE = 9;
  /**
   * Dialog types passed to checkShowDialog and requestDialog; the tests expect FORCED to show
   * where DEFAULT and CUSTOM are refused.
   */
  private static final int DEFAULT = 0;
  private static final int CUSTOM = 1;
  private static final int FORCED = 2;
  private static final String RATE_ME = "com.hg.framework.dialog.DialogBackendRateMe";
  private static final String LIKE = "com.hg.framework.dialog.DialogBackendFacebookLike";
  private static final String INFO = "com.hg.framework.dialog.DialogBackendInfo";
  private static final String PURCHASE = "com.hg.framework.dialog.DialogBackendPurchaseItem";
  private static final String LIKE_URL = "http://127.0.0.1/like";
  private static final String POLICY_URL = "http://127.0.0.1/policy";

  private Application app;

  @Before
  public void setUp() {
    // Runs before the activity starts, so that pressed() and the billing list see only this test's
    // callbacks.
    Engine.reset();
    app = Robolectric.buildActivity(Application.class).setup().get();
    DialogManager.configure(HANDLE);
    // Registers one browser activity for a view intent of each URL, so the like and policy buttons
    // have a handler to start and opened() can read the URL back.
    for (String url : new String[] {LIKE_URL, POLICY_URL}) {
      ResolveInfo browser = new ResolveInfo();
      browser.activityInfo = new ActivityInfo();
      browser.activityInfo.applicationInfo = new ApplicationInfo();
      browser.activityInfo.applicationInfo.packageName = browser.activityInfo.packageName = "org.browser";
      browser.activityInfo.name = "org.browser.Browser";
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }
  }

  @After
  public void tearDown() {
    // Disposes both modules even when a test created none, then drains the looper so no queued
    // work runs into the next test.
    DialogManager.dispose("dialog");
    BillingManager.dispose("gp");
    idle();
  }

  /**
   * Builds a map from alternating keys and values; an odd count would index past the end and
   * throw.
   */
  private static HashMap<String, String> properties(String... keysAndValues) {
    HashMap<String, String> properties = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  private static void create(String className, HashMap<String, String> properties) {
    // The assertion fails a test at once when the backend refuses its properties;
    // createRefusesWithoutItsRequiredProperty calls DialogManager.create directly so that it can
    // see the refusal.
    assertTrue(DialogManager.create("dialog", className, properties));
    DialogManager.init("dialog");
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Shows the dialog and presses one of its buttons, or cancels it (button 0). */
  private static void showAndPress(int type, int button) {
    assertTrue(DialogManager.requestDialog("dialog", type));
    idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The AlertDialog button constants are negative, so 0 is free to mean a cancel, which the
    // rate-me test expects to reach the game as index 1.
    if (button == 0) {
      dialog.cancel();
    } else {
      dialog.getButton(button).performClick();
    }
    idle();
  }

  /** The button indices the game heard, in order. */
  private static List<String> pressed() {
    List<String> found = new ArrayList<>();
    // Every callback must use method 0, and its first argument is the button index as a string;
    // any other method fails the test here.
    for (Engine.Callback callback : Engine.callbacksFor(HANDLE)) {
      assertEquals(0, callback.method);
      found.add(callback.args[0]);
    }
    return found;
  }

  private String opened() {
    // Returns the data URI of the next started activity, or null when none was started, which the
    // forced-like and info tests assert.
    Intent intent = shadowOf(app).getNextStartedActivity();
    return intent == null ? null : intent.getDataString();
  }

  @Test
  public void rateMeButtonRemembersRatingAndOpensTheStore() {
    create(RATE_ME, properties("rateme.timeout", "0"));
    assertTrue(DialogManager.checkShowDialog("dialog", DEFAULT));
    // With no rateme.url the store page is built from the package name, and the positive press
    // reaches the game as 0.
    showAndPress(DEFAULT, DialogInterface.BUTTON_POSITIVE);
    assertEquals("market://details?id=" + app.getPackageName(), opened());
    // Once rated, only FORCED still passes the check; the button 0 sent afterwards is reported as
    // a second 0.
    assertFalse(DialogManager.checkShowDialog("dialog", DEFAULT));
    assertFalse(DialogManager.checkShowDialog("dialog", CUSTOM));
    assertTrue(DialogManager.checkShowDialog("dialog", FORCED));
    DialogManager.sendDialogButtonPressed("dialog", 0);
    idle();
    assertEquals(List.of("0", "0"), pressed());
  }

  @Test
  public void rateMeDelaysGrowAndStayAcrossANewBackend() {
    // The asserted values fit the delays taken in ascending order, 0, 15 and 60 minutes: index 0
    // lets DEFAULT show now, the cancel moves to 15 minutes, and two more presses of button 1 stop
    // at index 2 with 60 minutes instead of passing the end of the list.
    create(RATE_ME, properties("rateme.timeout", "60;0;15", "rateme.url", "market://details?id=game"));
    assertTrue(DialogManager.checkShowDialog("dialog", DEFAULT));
    showAndPress(DEFAULT, 0);
    SharedPreferences prefs = app.getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
    // The stored time is absolute, so subtracting now gives the delay; the one-minute window below
    // absorbs the time that passes between storing and reading.
    long delay = prefs.getLong("dialog.rateme.next.notification.time", 0) - System.currentTimeMillis();
    assertTrue(delay > 14 * 60000 && delay <= 15 * 60000);
    assertFalse(DialogManager.checkShowDialog("dialog", DEFAULT));
    // CUSTOM is not held back by the waiting time, unlike DEFAULT.
    assertTrue(DialogManager.checkShowDialog("dialog", CUSTOM));
    DialogManager.sendDialogButtonPressed("dialog", 1);
    DialogManager.sendDialogButtonPressed("dialog", 1);
    idle();
    assertEquals(2, prefs.getInt("dialog.rateme.timeout.index", -1));
    delay = prefs.getLong("dialog.rateme.next.notification.time", 0) - System.currentTimeMillis();
    assertTrue(delay > 59 * 60000 && delay <= 60 * 60000);

    // The stored state wins over the properties of a new backend.
    DialogManager.dispose("dialog");
    // has.rated is true here, yet CUSTOM still shows; the store URL falls back to the package name
    // because rateme.url of the earlier backend is not given again.
    create(RATE_ME, properties("rateme.timeout", "60;0;15", "rateme.has.rated", "true"));
    assertFalse(DialogManager.checkShowDialog("dialog", DEFAULT));
    showAndPress(CUSTOM, DialogInterface.BUTTON_POSITIVE);
    assertEquals("market://details?id=" + app.getPackageName(), opened());
    // Three presses of button 1, the cancel and the two sent ones, then the store press as 0.
    assertEquals(List.of("1", "1", "1", "0"), pressed());
  }

  @Test
  public void likeButtonOpensThePageAndIsRemembered() {
    create(LIKE, properties("facebook.like.url", LIKE_URL));
    assertTrue(DialogManager.checkShowDialog("dialog", DEFAULT));
    showAndPress(DEFAULT, DialogInterface.BUTTON_POSITIVE);
    assertEquals(LIKE_URL, opened());
    // After a like, requestDialog refuses DEFAULT, while a sent button press still reaches the
    // game.
    assertFalse(DialogManager.requestDialog("dialog", DEFAULT));
    DialogManager.sendDialogButtonPressed("dialog", 1);
    idle();
    assertEquals(List.of("0", "1"), pressed());
  }

  @Test
  public void forcedLikeShowsDespiteAStoredLike() {
    // The first backend only stores the like from its property; the second has no such property
    // yet refuses CUSTOM, so the like outlived dispose.
    create(LIKE, properties("facebook.like.url", LIKE_URL, "facebook.has.liked", "true"));
    DialogManager.dispose("dialog");
    create(LIKE, properties("facebook.like.url", LIKE_URL));
    assertFalse(DialogManager.checkShowDialog("dialog", CUSTOM));
    // The negative button reaches the game as 1 and starts no activity.
    showAndPress(FORCED, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(List.of("1"), pressed());
    assertEquals(null, opened());
  }

  @Test
  public void infoPolicyButtonOpensThePolicy() {
    create(INFO, properties("info.policy.url", POLICY_URL));
    assertTrue(DialogManager.checkShowDialog("dialog", DEFAULT));
    showAndPress(DEFAULT, DialogInterface.BUTTON_POSITIVE);
    assertEquals(POLICY_URL, opened());
    DialogManager.sendDialogButtonPressed("dialog", 1);
    DialogManager.dispose("dialog");
    // With info.disable.policy set, the sent button 0 starts no activity, and the list below
    // expects it to reach the game as 1.
    create(INFO, properties("info.policy.url", POLICY_URL, "info.disable.policy", "true"));
    DialogManager.sendDialogButtonPressed("dialog", 0);
    idle();
    assertEquals(null, opened());
    assertEquals(List.of("0", "1", "1"), pressed());
  }

  @Test
  public void purchaseStoreButtonReportsZeroAndReachesBillingManager() {
    // purchase.store.module names this Google Play billing backend under "gp", and its managed
    // item 0 is the item the dialog buys.
    BillingManager.configure(BILLING_HANDLE);
    assertTrue(BillingManager.create("gp", "com.hg.framework.BillingBackendGooglePlay",
        properties("googleplay.developer.key", "unused", "billingmanager.managed.item.0", "sword")));
    create(PURCHASE, properties("purchase.store.item", "sword", "purchase.store.module", "gp"));
    assertTrue(DialogManager.checkShowDialog("dialog", DEFAULT));
    // Two store presses follow, this positive one and the sent button 0; each reaches the game as
    // 0 and yields one billing callback, while the sent 1 is reported as 1 and starts no purchase.
    showAndPress(DEFAULT, DialogInterface.BUTTON_POSITIVE);
    DialogManager.sendDialogButtonPressed("dialog", 1);
    DialogManager.sendDialogButtonPressed("dialog", 0);
    idle();
    assertEquals(List.of("0", "1", "0"), pressed());
    // The billing service is not bound here, so each purchase fails at once as ERROR_UNKNOWN.
    List<Engine.Callback> billing = Engine.callbacksFor(BILLING_HANDLE);
    assertEquals(2, billing.size());
    // The second billing callback carries the item name and 0 as its arguments.
    assertEquals("[sword, 0]", Arrays.toString(billing.get(1).args));
  }

  @Test
  public void createRefusesWithoutItsRequiredProperty() {
    // Each backend needs its own key: the like URL, the policy URL, and for a purchase both item
    // and module, so either one alone is refused.
    assertFalse(DialogManager.create("dialog", LIKE, properties("facebook.title", "Like us")));
    assertFalse(DialogManager.create("dialog", INFO, properties("info.title", "Info")));
    assertFalse(DialogManager.create("dialog", PURCHASE, properties("purchase.store.item", "sword")));
    assertFalse(DialogManager.create("dialog", PURCHASE, properties("purchase.store.module", "gp")));
    // No backend exists under "dialog" after these refusals, so even FORCED reports false.
    assertFalse(DialogManager.checkShowDialog("dialog", FORCED));
  }

}
